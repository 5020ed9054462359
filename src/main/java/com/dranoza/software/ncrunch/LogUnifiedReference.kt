/*
 * Wraps ErrorService.logUnified as a function value taking a message string.
 */
package com.dranoza.software.ncrunch

//Delegate reference class to ErrorService.kt
internal class LogUnifiedReference(private val receiver: ErrorService) :
  (String) -> Unit {
  override fun invoke(message: String) = receiver.logUnified(message)
}

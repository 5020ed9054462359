/*
 * Wraps ErrorService.errorEventUpdate as a function value taking an IntelliJGlobalError, so it can
 * be passed as a callback.
 */
package com.dranoza.software.ncrunch

import com.dranoza.software.ncrunch.model.IntelliJGlobalError

//Delegate reference class to ErrorService.kt
internal class ErrorEventUpdateReference(private val receiver: ErrorService) :
  (IntelliJGlobalError) -> Unit {
  override fun invoke(error: IntelliJGlobalError) = receiver.errorEventUpdate(error)
}

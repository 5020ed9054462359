/*
 * Wraps EditorReference.noRdiImageAvailable as a no-argument function value for use as a callback.
 */
package com.dranoza.software.ncrunch.editor

//Delegate reference class to EditorReference.kt
internal class NoRdiImageAvailableReference(private val receiver: EditorReference) :
  () -> Unit {
  override fun invoke() = receiver.noRdiImageAvailable()
}

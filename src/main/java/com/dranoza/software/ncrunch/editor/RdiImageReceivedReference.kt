/*
 * Wraps EditorReference.rdiImageReceived as a function value taking an image, three integers and a
 * byte array, and forwards every argument unchanged and in order.
 */
package com.dranoza.software.ncrunch.editor

import java.awt.image.BufferedImage

//Delegate reference class to EditorReference.kt
internal class RdiImageReceivedReference(private val receiver: EditorReference) :
  (BufferedImage, Int, Int, ByteArray, Int) -> Unit {
  override fun invoke(image: BufferedImage, width: Int, height: Int, secondaryPayload: ByteArray, secondaryPayloadSize: Int) = receiver.rdiImageReceived(image, width, height, secondaryPayload, secondaryPayloadSize)
}

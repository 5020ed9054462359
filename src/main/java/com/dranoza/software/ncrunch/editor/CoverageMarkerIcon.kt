/*
 * Draws a right-aligned gutter icon for one line by cutting that line's slice out of the overlay
 * image held by the EditorReference. The slice is cached, and the cache is dropped whenever line
 * or lineHeight changes. A left or right click first tells the shared handler which icon was hit,
 * then returns that handler as the action. Equality and hashing use only line and path.
 */
package com.dranoza.software.ncrunch.editor

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.ImportantNonMergeableGutterMark
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.project.DumbAware
import com.intellij.util.RetinaImage
import com.intellij.util.ui.JBImageIcon
import javax.swing.Icon
import javax.swing.ImageIcon
import kotlin.math.roundToInt

class CoverageMarkerIcon(
    line: Int = 0,
    val path: String,
    lineHeight: Double,
    private val markerClickHandler: CoverageMarkerMouseEventHandler,
    private val editorReference: EditorReference
) : GutterIconRenderer(), ImportantNonMergeableGutterMark, DumbAware {

  var line: Int = line
    set(value) {
      field = value
      cachedIcon = null
    }

  var lineHeight: Double = lineHeight
    set(value) {
      field = value
      cachedIcon = null
    }

  private var cachedIcon: ImageIcon? = null
  private val emptyImage: ImageIcon = ImageIcon()

  override fun equals(other: Any?): Boolean {
    return when (other) {
      is CoverageMarkerIcon -> {
        other.line == line && other.path == path
      }
      else -> false
    }
  }

  override fun hashCode(): Int {
    // Hashes line and path together, so it matches equals.
    return "$line$path".hashCode()
  }

  override fun getClickAction(): AnAction {
    markerClickHandler.beforeActionPerformed(this)
    return markerClickHandler
  }

  override fun getRightButtonClickAction(): AnAction {
    markerClickHandler.beforeActionPerformed(this)
    return markerClickHandler
  }

  private fun getLineIcon(): ImageIcon {

    // With no overlay the empty icon is returned without being cached, so a later call can still
    // build the slice.
    if (editorReference.markerOverlayImage == null) return emptyImage

    if (cachedIcon == null) {
      val scaleFactor = editorReference.getScaleFactor()
      val markerOverlayImage = editorReference.markerOverlayImage!!
      val x = 0
      val y = line * lineHeight
      val y2 = y + lineHeight
      val width = editorReference.markerOverlayWidth
      val height = lineHeight

      cachedIcon =
          try {
            // A slice outside the overlay, or any exception while cropping, yields the empty icon.
            // It stays cached until line or height changes.
            if (y >= 0 && y2 <= markerOverlayImage.height && width >= 0 && width <= markerOverlayImage.width) {
              val subImage = markerOverlayImage.getSubimage(x, y.roundToInt(), width, height.roundToInt())
              val img = RetinaImage.createFrom(subImage, scaleFactor, null)
              JBImageIcon(img)
            } else {
              emptyImage
            }
          }
          catch (_: Exception) {
            emptyImage
          }
    }

    return cachedIcon ?: emptyImage
  }

  override fun getIcon(): Icon {
    return getLineIcon()
  }

  override fun getAlignment(): Alignment {
    return Alignment.RIGHT
  }
}

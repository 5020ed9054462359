/*
 * Paints the overlay image held by the editor reference after the highlighter's text, only while
 * the overlay is active and an image exists. Drawing uses a copy of the Graphics, scaled by the
 * inverse of the reference's scale factor (a factor of 2 draws at 0.5). The copy is disposed
 * afterwards, so the caller's Graphics keeps its transform.
 */
package com.dranoza.software.ncrunch.editor.rdi

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.CustomHighlighterOrder
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.dranoza.software.ncrunch.editor.EditorReference
import java.awt.Graphics
import java.awt.Graphics2D

class RdiHighlightRenderer(private val editorReference: EditorReference): CustomHighlighterRenderer {

    override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
        if (editorReference.rdiOverlayActive && editorReference.rdiOverlayImage != null) {
            val graphics = g.create() as? Graphics2D

            val reverseScalingFactor = 1/editorReference.getScaleFactor()

            graphics?.scale(reverseScalingFactor, reverseScalingFactor)

            if (editorReference.rdiSplitRendering) {
                // Split rendering shifts the image down by rdiSplitRenderingStart, truncated to an
                // Int.
                graphics?.drawImage(editorReference.rdiOverlayImage, 0, editorReference.rdiSplitRenderingStart.toInt(), null)
            } else {
                graphics?.drawImage(editorReference.rdiOverlayImage, 0, 0, null)
            }

            graphics?.dispose()
        }
    }

    override fun getOrder(): CustomHighlighterOrder {
        return CustomHighlighterOrder.AFTER_TEXT
    }
}

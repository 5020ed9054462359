// Stand-in for the host IDE (IntelliJ platform): editor, caret, document and visible-area events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.GutterIconRenderer
import java.awt.Rectangle
import java.awt.event.MouseEvent

class DocumentEvent(
    val document: Document,
    val offset: Int,
    val oldFragment: CharSequence,
    val newFragment: CharSequence,
    val isWholeTextReplaced: Boolean
) {
    val moveOffset: Int get() = offset
}

interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}

/**
 * The platform's CaretEvent also gives the old and new positions, while this one gives only the
 * caret.
 */
class CaretEvent(val caret: Caret) {
    val editor: Editor get() = caret.editor
}

interface CaretListener {
    fun caretPositionChanged(event: CaretEvent) {}
}

class EditorMouseEvent(val editor: Editor, val mouseEvent: MouseEvent, val gutterIconRenderer: GutterIconRenderer?) {
    fun consume() = mouseEvent.consume()
}

interface EditorMouseListener {
    fun mousePressed(event: EditorMouseEvent) {}
    fun mouseClicked(event: EditorMouseEvent) {}
    fun mouseReleased(event: EditorMouseEvent) {}
    fun mouseEntered(event: EditorMouseEvent) {}
    fun mouseExited(event: EditorMouseEvent) {}
}

interface EditorMouseMotionListener {
    fun mouseMoved(e: EditorMouseEvent) {}
    fun mouseDragged(e: EditorMouseEvent) {}
}

class VisibleAreaEvent(val oldRectangle: Rectangle, val newRectangle: Rectangle)

fun interface VisibleAreaListener {
    fun visibleAreaChanged(e: VisibleAreaEvent)
}

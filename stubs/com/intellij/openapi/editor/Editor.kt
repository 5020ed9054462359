// Stand-in for the host IDE (IntelliJ platform): the editor and its caret, scrolling and inlay
// models; EditorImpl shows a document in a Swing text area with a gutter.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Point
import java.awt.Rectangle
import java.awt.geom.Point2D
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface Editor {
    val document: Document
    val project: Project?
    val component: JComponent
    val contentComponent: JComponent
    val gutter: EditorGutter
    val caretModel: CaretModel
    val scrollingModel: ScrollingModel
    val markupModel: MarkupModel
    val inlayModel: InlayModel
    val colorsScheme: EditorColorsScheme
    val lineHeight: Int
    val isDisposed: Boolean

    fun getSettings(): EditorSettings
    fun offsetToLogicalPosition(offset: Int): LogicalPosition
    fun logicalPositionToOffset(position: LogicalPosition): Int
    fun offsetToXY(offset: Int): Point
    fun offsetToPoint2D(offset: Int): Point2D
    fun visualPositionToXY(position: VisualPosition): Point
    fun addEditorMouseListener(listener: EditorMouseListener)
    fun removeEditorMouseListener(listener: EditorMouseListener)
    fun addEditorMouseMotionListener(listener: EditorMouseMotionListener)
    fun removeEditorMouseMotionListener(listener: EditorMouseMotionListener)
}

/** The gutter beside an editor's text. */
interface EditorGutter

class EditorSettings {
    /**
     * Always 4 here, for any project, while the platform takes the tab size from the project's
     * code style for the file type.
     */
    fun getTabSize(project: Project?): Int = 4
}

class Caret internal constructor(val editor: Editor) {
    var logicalPosition = LogicalPosition(0, 0)
        internal set
    /**
     * The visual position here copies the logical one, while the platform's differs where folding,
     * soft wraps or inlays shift lines and columns.
     */
    val visualPosition: VisualPosition get() = VisualPosition(logicalPosition.line, logicalPosition.column)
    val offset: Int get() = editor.logicalPositionToOffset(logicalPosition)
}

class CaretModel internal constructor(editor: Editor, private val onMove: (Caret) -> Unit) {
    private val listeners = CopyOnWriteArrayList<CaretListener>()
    /**
     * Only one caret exists here, while the platform's caret model can hold several.
     */
    val primaryCaret = Caret(editor)

    fun addCaretListener(listener: CaretListener) {
        listeners.add(listener)
    }

    fun removeCaretListener(listener: CaretListener) {
        listeners.remove(listener)
    }

    fun moveToLogicalPosition(position: LogicalPosition) {
        primaryCaret.logicalPosition = position
        onMove(primaryCaret)
        listeners.forEach { it.caretPositionChanged(CaretEvent(primaryCaret)) }
    }
}

abstract class ScrollingModel {
    internal val visibleAreaListeners = CopyOnWriteArrayList<VisibleAreaListener>()

    abstract val visibleArea: Rectangle
    abstract val horizontalScrollOffset: Int
    abstract val verticalScrollOffset: Int
    abstract fun scrollToCaret(scrollType: ScrollType)

    fun addVisibleAreaListener(listener: VisibleAreaListener) {
        visibleAreaListeners.add(listener)
    }

    fun removeVisibleAreaListener(listener: VisibleAreaListener) {
        visibleAreaListeners.remove(listener)
    }
}

class Inlay<T>(val offset: Int, val widthInPixels: Int)

/** The stand-in's editors show no inlays. */
class InlayModel {
    private val listeners = CopyOnWriteArrayList<Listener>()

    interface Listener {
        fun onAdded(inlay: Inlay<*>) {}
        fun onRemoved(inlay: Inlay<*>) {}
        fun onUpdated(inlay: Inlay<*>) {}
    }

    fun addListener(listener: Listener, disposable: Disposable) {
        listeners.add(listener)
        Disposer.register(disposable) { listeners.remove(listener) }
    }

    fun getInlineElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> = emptyList()
}

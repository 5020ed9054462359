// Stand-in for the host IDE (IntelliJ platform): a text editor over one document, shown in a
// Swing text area with a gutter that paints the highlighters' icons.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorGutter
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Point2D
import java.beans.PropertyChangeListener
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class EditorComponentImpl internal constructor(private val editor: EditorImpl) : JTextArea() {
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        editor.markupModel.allHighlighters.forEach { it.customRenderer?.paint(editor, it, g) }
    }
}

class EditorImpl(override val document: Document, override val project: Project?) : EditorEx {
    private val mouseListeners = CopyOnWriteArrayList<EditorMouseListener>()
    private val motionListeners = CopyOnWriteArrayList<EditorMouseMotionListener>()
    private val settings = EditorSettings()

    override val colorsScheme = EditorColorsScheme()
    override val contentComponent = EditorComponentImpl(this).apply {
        text = this@EditorImpl.document.text
        // The text area is always read-only here, while the platform's editor lets the user type
        // unless the document or the editor is marked read-only.
        isEditable = false
        font = colorsScheme.getFont(EditorFontType.PLAIN)
    }
    private val gutterComponent = Gutter()
    override val gutter: EditorGutter get() = gutterComponent
    private val scrollPane = JScrollPane(contentComponent).apply { setRowHeaderView(gutterComponent) }
    override val component: JComponent = JPanel(BorderLayout()).apply { add(scrollPane) }
    override val markupModel = MarkupModel(document::getLineStartOffset) {
        gutterComponent.repaint()
        contentComponent.repaint()
    }
    override val caretModel = CaretModel(this) { caret ->
        contentComponent.caretPosition = caret.offset.coerceIn(0, document.textLength)
    }
    override val inlayModel = InlayModel()
    override val scrollingModel = object : ScrollingModel() {
        override val visibleArea: Rectangle get() = scrollPane.viewport.viewRect
        override val horizontalScrollOffset: Int get() = scrollPane.viewport.viewPosition.x
        override val verticalScrollOffset: Int get() = scrollPane.viewport.viewPosition.y

        override fun scrollToCaret(scrollType: ScrollType) {
            // A tab that has just been added is laid out later; scroll once it has its size.
            if (scrollPane.viewport.extentSize.height == 0) return SwingUtilities.invokeLater { scrollNow(scrollType) }
            scrollNow(scrollType)
        }

        private fun scrollNow(scrollType: ScrollType) {
            val caretY = offsetToXY(caretModel.primaryCaret.offset).y
            val viewport = scrollPane.viewport
            val maxY = (contentComponent.preferredSize.height - viewport.extentSize.height).coerceAtLeast(0)
            val top = if (scrollType == ScrollType.CENTER) caretY - viewport.extentSize.height / 2 else caretY
            viewport.viewPosition = Point(viewport.viewPosition.x, top.coerceIn(0, maxY))
        }
    }
    override val lineHeight: Int get() = contentComponent.getFontMetrics(contentComponent.font).height
    override var isDisposed = false
        private set

    init {
        var lastArea = Rectangle()
        scrollPane.viewport.addChangeListener {
            val newArea = scrollPane.viewport.viewRect
            if (newArea != lastArea) {
                val event = VisibleAreaEvent(lastArea, newArea)
                lastArea = newArea
                scrollingModel.visibleAreaListeners.forEach { it.visibleAreaChanged(event) }
            }
        }
        val textMouse = mouseAdapter { null }
        contentComponent.addMouseListener(textMouse)
        contentComponent.addMouseMotionListener(textMouse)
    }

    private fun mouseAdapter(rendererAt: (MouseEvent) -> com.intellij.openapi.editor.markup.GutterIconRenderer?) = object : MouseAdapter() {
        private fun event(e: MouseEvent) = EditorMouseEvent(this@EditorImpl, e, rendererAt(e))
        override fun mousePressed(e: MouseEvent) = mouseListeners.forEach { it.mousePressed(event(e)) }
        override fun mouseReleased(e: MouseEvent) = mouseListeners.forEach { it.mouseReleased(event(e)) }
        override fun mouseEntered(e: MouseEvent) = mouseListeners.forEach { it.mouseEntered(event(e)) }
        override fun mouseExited(e: MouseEvent) = mouseListeners.forEach { it.mouseExited(event(e)) }
        override fun mouseMoved(e: MouseEvent) = motionListeners.forEach { it.mouseMoved(event(e)) }
        override fun mouseDragged(e: MouseEvent) = motionListeners.forEach { it.mouseDragged(event(e)) }
        override fun mouseClicked(e: MouseEvent) {
            mouseListeners.forEach { it.mouseClicked(event(e)) }
            val renderer = rendererAt(e) ?: return
            val action = if (SwingUtilities.isRightMouseButton(e)) renderer.getRightButtonClickAction() else renderer.getClickAction()
            action?.actionPerformed(AnActionEvent(project, action.templatePresentation.clone(), e, mapOf(CommonDataKeys.EDITOR to this@EditorImpl)))
        }
    }

    /** Closes the editor. */
    fun release() {
        // Only the flag is set; unlike releasing an editor in the platform, listeners and the
        // Swing components are left in place.
        isDisposed = true
    }

    override fun getSettings() = settings

    /**
     * The column here is the plain character count from the line start, while the platform counts
     * a tab as several logical columns, up to the next tab stop.
     */
    override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
        val line = document.getLineNumber(offset)
        return LogicalPosition(line, offset - document.getLineStartOffset(line))
    }

    override fun logicalPositionToOffset(position: LogicalPosition): Int {
        if (position.line >= document.lineCount) return document.textLength
        val start = document.getLineStartOffset(position.line)
        return (start + position.column).coerceAtMost(document.getLineEndOffset(position.line))
    }

    override fun offsetToXY(offset: Int): Point {
        val position = offsetToLogicalPosition(offset)
        return visualPositionToXY(VisualPosition(position.line, position.column))
    }

    override fun offsetToPoint2D(offset: Int): Point2D = offsetToXY(offset)

    /**
     * Each column is one width of 'm' from the left inset, so tabs and characters of other widths
     * are not measured as the platform's editor measures them.
     */
    override fun visualPositionToXY(position: VisualPosition): Point {
        val charWidth = contentComponent.getFontMetrics(contentComponent.font).charWidth('m')
        return Point(contentComponent.insets.left + position.column * charWidth, contentComponent.insets.top + position.line * lineHeight)
    }

    override fun addEditorMouseListener(listener: EditorMouseListener) {
        mouseListeners.add(listener)
    }

    override fun removeEditorMouseListener(listener: EditorMouseListener) {
        mouseListeners.remove(listener)
    }

    override fun addEditorMouseMotionListener(listener: EditorMouseMotionListener) {
        motionListeners.add(listener)
    }

    override fun removeEditorMouseMotionListener(listener: EditorMouseMotionListener) {
        motionListeners.remove(listener)
    }

    override fun addPropertyChangeListener(listener: PropertyChangeListener) = contentComponent.addPropertyChangeListener(listener)

    override fun removePropertyChangeListener(listener: PropertyChangeListener) = contentComponent.removePropertyChangeListener(listener)

    /** The gutter: one row per line, each highlighter's icon on its line. */
    private inner class Gutter : EditorGutterComponentEx() {
        override val iconAreaOffset = 2
        override val iconsAreaWidth = 24

        init {
            val gutterMouse = mouseAdapter { e -> rendererAtLine(e.y / lineHeight) }
            addMouseListener(gutterMouse)
            addMouseMotionListener(gutterMouse)
        }

        // Only the first highlighter with an icon on a line answers clicks and hovers there, while
        // the platform's gutter lays several icons side by side.
        fun rendererAtLine(line: Int) = markupModel.allHighlighters
            .firstOrNull { it.gutterIconRenderer != null && document.getLineNumber(it.startOffset) == line }?.gutterIconRenderer

        override fun getPreferredSize() = Dimension(iconAreaOffset + iconsAreaWidth, contentComponent.preferredSize.height)

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            for (highlighter in markupModel.allHighlighters) {
                val icon = highlighter.gutterIconRenderer?.getIcon() ?: continue
                val y = contentComponent.insets.top + document.getLineNumber(highlighter.startOffset) * lineHeight
                icon.paintIcon(this, g, iconAreaOffset + iconsAreaWidth - icon.iconWidth, y)
            }
        }
    }
}

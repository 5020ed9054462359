// Stand-in for the host IDE (IntelliJ platform): toggles a line breakpoint, shown as a red dot in
// the editor's gutter.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XLineBreakpoint
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.concurrency.Promise
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object XBreakpointUtil {
    private object BreakpointIcon : GutterIconRenderer() {
        private val icon = object : Icon {
            override fun getIconWidth() = 12
            override fun getIconHeight() = 12
            override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
                g.color = Color(0xDB, 0x58, 0x60)
                g.fillOval(x, y + 2, 11, 11)
            }
        }

        override fun getIcon(): Icon = icon
        override fun equals(other: Any?) = other === this
        override fun hashCode() = 1
    }

    /**
     * The arguments selectVariantByPositionColumn, temporary, moveCaret and canRemove are ignored,
     * so a second toggle always removes, and the promise holds null even after adding, unlike the
     * IntelliJ platform, which resolves it with the new breakpoint.
     */
    @JvmStatic
    fun toggleLineBreakpoint(
        project: Project,
        position: XSourcePosition?,
        selectVariantByPositionColumn: Boolean,
        editor: Editor?,
        temporary: Boolean,
        moveCaret: Boolean,
        canRemove: Boolean
    ): Promise<XLineBreakpoint?> {
        if (position == null) return Promise.resolved()
        val breakpoints = XDebuggerManager.getInstance(project).lineBreakpoints
        val breakpoint = XLineBreakpoint(position.file, position.line)
        val markup = editor?.markupModel
        if (breakpoints.remove(breakpoint)) {
            markup?.allHighlighters?.filter { it.gutterIconRenderer === BreakpointIcon && editor.document.getLineNumber(it.startOffset) == position.line }
                ?.forEach { markup.removeHighlighter(it) }
            return Promise.resolved()
        }
        breakpoints.add(breakpoint)
        if (markup != null && position.line in 0 until editor.document.lineCount) {
            markup.addRangeHighlighter(editor.document.getLineStartOffset(position.line), editor.document.getLineEndOffset(position.line), 5000, null,
                com.intellij.openapi.editor.markup.HighlighterTargetArea.LINES_IN_RANGE).gutterIconRenderer = BreakpointIcon
        }
        return Promise.resolved()
    }
}

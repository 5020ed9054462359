// Stand-in for the host IDE (IntelliJ platform): an editor's highlighters, their gutter icons and
// custom renderers.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Editor
import java.awt.Graphics
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class TextAttributes

enum class HighlighterTargetArea { LINES_IN_RANGE }

enum class CustomHighlighterOrder { AFTER_TEXT }

interface CustomHighlighterRenderer {
    fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
    fun getOrder(): CustomHighlighterOrder = CustomHighlighterOrder.AFTER_TEXT
}

abstract class GutterIconRenderer {
    enum class Alignment { CENTER, RIGHT }

    abstract fun getIcon(): Icon
    open fun getClickAction(): AnAction? = null
    open fun getRightButtonClickAction(): AnAction? = null
    open fun getAlignment(): Alignment = Alignment.CENTER
    abstract override fun equals(other: Any?): Boolean
    abstract override fun hashCode(): Int
}

class RangeHighlighter internal constructor(
    private val markupModel: MarkupModel,
    val startOffset: Int,
    val endOffset: Int,
    val layer: Int
) {
    var gutterIconRenderer: GutterIconRenderer? = null
        set(value) {
            field = value
            markupModel.changed()
        }
    var customRenderer: CustomHighlighterRenderer? = null
        set(value) {
            field = value
            markupModel.changed()
        }
}

class MarkupModel(private val lineStart: (Int) -> Int, private val onChange: () -> Unit) {
    private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

    val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

    /**
     * The attributes and targetArea are ignored here, whereas IntelliJ's markup model paints the
     * range with the given text attributes over the given target area.
     */
    fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, attributes: TextAttributes?, targetArea: HighlighterTargetArea) =
        RangeHighlighter(this, startOffset, endOffset, layer).also { highlighters.add(it); changed() }

    /** The line's start offset is found through the owning editor's document. */
    fun addLineHighlighter(line: Int, layer: Int, attributes: TextAttributes?) =
        addRangeHighlighter(lineStart(line), lineStart(line), layer, attributes, HighlighterTargetArea.LINES_IN_RANGE)

    fun removeHighlighter(highlighter: RangeHighlighter) {
        highlighters.remove(highlighter)
        changed()
    }

    internal fun changed() = onChange()
}

/*
 * Turns a gutter mouse event into coordinates relative to a coverage marker. Subclasses supply the
 * marker line. The marker's screen position is built from the gutter's screen x plus icon-area
 * offsets, and from the fold-aware y of that line. The mouse's offset from the marker follows from
 * that position. The gutter cast only succeeds when isOnGutter() holds, so callers must check it
 * first.
 */
package com.dranoza.software.ncrunch.editor.coveragemarkerevent

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.util.ui.JBValue
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

abstract class AbstractCoverageMarkerMouseEvent( private val editor: Editor, private val event: MouseEvent) {

    private val markerOffSet = 4
    /**
     * Read through JBValue, so the 17 follows the UI scale; subtracting it puts x that many pixels
     * before the end of the icons area.
     */
    private val START_ICON_AREA_WIDTH = JBValue.Float(17.0f)
    private val gutter: EditorGutterComponentEx
        get() = editor.gutter as EditorGutterComponentEx

    fun isOnGutter() = editor.gutter is EditorGutterComponentEx

    abstract fun getMarkerLine(): Int

    /**
     * Screen y one line above the marker line: for example, a line top of 200, a component at 50,
     * a line height of 20 and a scroll of 100 give 200+50-20-100 = 130.
     */
    private fun getYLocationOnScreen() =
        (collapsedAwareHeight() +
                editor.component.locationOnScreen.y
                - editor.lineHeight
                - editor.scrollingModel.verticalScrollOffset).roundToInt()

    /**
     * For example, a gutter at x 100, an icon area offset of 10, an icons width of 30 and a start
     * width of 17 give 100+4+10+13 = 127.
     */
    private fun getXLocationOnScreen(gutter: EditorGutterComponentEx) = gutter.locationOnScreen.x +
            markerOffSet +
            gutter.iconAreaOffset +
            (gutter.iconsAreaWidth - START_ICON_AREA_WIDTH.get())

    fun isLeftClick() = SwingUtilities.isLeftMouseButton(event)

    fun getMarkerLocationOnScreen(): Point =
        Point(getXLocationOnScreen(gutter), getYLocationOnScreen())

    fun getLocationOnMarker() = Point(
        event.locationOnScreen.x - getMarkerLocationOnScreen().x,
        event.locationOnScreen.y - getMarkerLocationOnScreen().y)

    // Y coordinate of the marker line in the editor, taking folded regions into account
    private fun collapsedAwareHeight(): Double {
        val end = editor.logicalPositionToOffset(LogicalPosition(getMarkerLine(), 0))
        return editor.offsetToPoint2D(end).y
    }

    /**
     * Off the gutter or off a marker (line -1) there is no marker location, so both read "none".
     */
    fun mouseEventToString(): String = "isOnGutter: ${this.isOnGutter()}," +
            " isLeftClick: ${this.isLeftClick()}" +
            " locationOnScreen: ${if (hasMarkerLocation()) getMarkerLocationOnScreen() else "none"}," +
            " locationOnMarker: ${if (hasMarkerLocation()) getLocationOnMarker() else "none"}"

    private fun hasMarkerLocation() = isOnGutter() && getMarkerLine() >= 0
}

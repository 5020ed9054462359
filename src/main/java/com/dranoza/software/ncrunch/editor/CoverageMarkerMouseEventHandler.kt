/*
 * Tracks the pointer over coverage marker icons in the editor gutter and forwards hover, leave and
 * click events to the signals of `NCrunchForRiderModel`. On each motion over a set marker,
 * `mouseMoved` fires a hover event with the marker's path, line, window pointer and screen and
 * local coordinates, remembers the marker, and runs a repeating 500 ms timer. Moving onto another
 * line's marker or off the gutter fires a leave for the remembered one. The timer fires a leave
 * once the pointer drifts farther than one line height from the marker. Clicks go through
 * `actionPerformed`, which needs `beforeActionPerformed` to supply the icon first.
 */
package com.dranoza.software.ncrunch.editor

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.dranoza.software.ncrunch.editor.coveragemarkerevent.CoverageMarkerActionEvent
import com.dranoza.software.ncrunch.editor.coveragemarkerevent.CoverageMarkerMouseEvent
import com.dranoza.software.ncrunch.model.MarkerMouseEvent
import com.dranoza.software.ncrunch.model.MarkerMouseEventPoint
import com.dranoza.software.ncrunch.model.MarkerMouseLeaveEvent
import com.dranoza.software.ncrunch.model.NCrunchForRiderModel
import com.dranoza.software.ncrunch.win32.Win32PointerHelper.Companion.getMainWindowPointer
import java.awt.Cursor
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.ActionListener
import java.awt.event.MouseEvent
import javax.swing.Timer

class CoverageMarkerMouseEventHandler(val nCrunchForRiderModel: NCrunchForRiderModel) : AnAction(), EditorMouseMotionListener {

    private var currentMarker: CoverageMarkerIcon? = null
    private var locationOnScreen: Point? = null

    override fun mouseMoved(e: EditorMouseEvent) {
        val event = CoverageMarkerMouseEvent(e)

        if (event.isOnMarkerIcon() && event.getMarkerIsSet() && event.isOnGutter()) {
            e.mouseEvent.component.cursor = handCursor
            // Only lines are compared, so with no marker held `currentLineNumber` gives -1 and any
            // marker counts as different.
            val isOnDifferentMarker = event.getMarkerLine() != currentLineNumber()
            if (isOnDifferentMarker && currentMarker != null)
                sendMouseLeaveForCurrentMarker()

            currentMarker = event.getMarkerIcon()
            locationOnScreen = event.getMarkerLocationOnScreen()

            // The last argument 0 marks a hover; `actionPerformed` sends 1 for a left click and 3
            // for any other click.
            nCrunchForRiderModel.sendMouseEvent.fire(
                MarkerMouseEvent(
                    event.getMarkerPath(),
                    event.getMarkerLine(),
                    getMainWindowPointer(e.mouseEvent.component),
                    MarkerMouseEventPoint(event.getMarkerLocationOnScreen().x, event.getMarkerLocationOnScreen().y),
                    MarkerMouseEventPoint(event.getLocationOnMarker().x, event.getLocationOnMarker().y),
                    0
                )
            )

            timer.start()
        }
        else if (currentMarker != null) {
            e.mouseEvent.component.cursor = defaultCursor
            sendMouseLeaveForCurrentMarker()
        }
    }

    /**
     * The timer catches the pointer leaving without a motion event inside the editor. For example,
     * with a line height of 16, a pointer 20 pixels from the stored screen location triggers the
     * leave.
     */
    private val checkIfMarkerNeedsToStayOpen = ActionListener {
        if (locationOnScreen != null && currentMarker != null) {
            val currentMouseLocation = MouseInfo.getPointerInfo().location
            val markerLocationOnScreen = locationOnScreen
            if (currentMouseLocation.distance(markerLocationOnScreen) > currentMarker!!.lineHeight) {
                sendMouseLeaveForCurrentMarker()
            }
        }
    }

    /**
     * Clearing the marker and stopping the timer together ensures each hover ends with a single
     * leave event.
     */
    private fun sendMouseLeaveForCurrentMarker() {
        nCrunchForRiderModel.sendMouseLeaveEvent.fire(MarkerMouseLeaveEvent(currentLinePath(), currentLineNumber()))
        currentMarker = null
        timer.stop()
    }

    /**
     * This is declared after the listener because property initializers run in order, and the
     * timer must receive an already-built listener.
     */
    private val timer = Timer(500, checkIfMarkerNeedsToStayOpen).apply {
        this.isRepeats = true
    }

    /**
     * This throws if no marker is held, but both callers reach it only while `currentMarker` is
     * set.
     */
    private fun currentLinePath() = currentMarker!!.path

    private fun currentLineNumber() = currentMarker?.line ?: -1

    private val handCursor: Cursor = Cursor(Cursor.HAND_CURSOR)
    private val defaultCursor: Cursor = Cursor(Cursor.DEFAULT_CURSOR)

    private var currentIcon: CoverageMarkerIcon? = null

    /**
     * This must run before `actionPerformed`, which ignores the action when no icon is set.
     */
    fun beforeActionPerformed(currentIcon: CoverageMarkerIcon) {
        this.currentIcon = currentIcon
    }

    private fun afterActionPerformed() {
        currentIcon = null;
    }

    override fun actionPerformed(e: AnActionEvent) {
        if (e.inputEvent is MouseEvent && currentIcon != null) {
            e.getData(CommonDataKeys.EDITOR)?.let { editor ->
                val event = CoverageMarkerActionEvent(e, editor, currentIcon!!)

                nCrunchForRiderModel.sendMouseEvent.fire(
                    MarkerMouseEvent(
                        event.getMarkerPath(),
                        event.getMarkerLine(),
                        getMainWindowPointer((e.inputEvent as MouseEvent).component),
                        MarkerMouseEventPoint(event.getMarkerLocationOnScreen().x, event.getMarkerLocationOnScreen().y),
                        MarkerMouseEventPoint(event.getLocationOnMarker().x, event.getLocationOnMarker().y),
                        if (event.isLeftClick()) 1 else 3
                    )
                )
            }
        }

        // The icon is cleared even when nothing was fired, so a later action cannot reuse a stale
        // icon.
        afterActionPerformed()
    }
}

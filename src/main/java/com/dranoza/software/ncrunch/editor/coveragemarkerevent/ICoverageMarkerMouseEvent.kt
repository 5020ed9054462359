/*
 * Common view of a mouse event on a coverage marker, implemented by CoverageMarkerActionEvent and
 * CoverageMarkerMouseEvent over AbstractCoverageMarkerMouseEvent. getMarkerIcon may return null.
 */
package com.dranoza.software.ncrunch.editor.coveragemarkerevent

import com.dranoza.software.ncrunch.editor.CoverageMarkerIcon
import java.awt.Point

interface ICoverageMarkerMouseEvent {

    fun isOnGutter(): Boolean
    fun isOnMarkerIcon(): Boolean
    fun getMarkerIcon(): CoverageMarkerIcon?
    fun getMarkerLine(): Int
    fun getMarkerIsSet(): Boolean
    fun getMarkerLocationOnScreen(): Point
    fun getLocationOnMarker(): Point
    fun getMarkerPath(): String
    fun isLeftClick(): Boolean

}

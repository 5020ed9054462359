/*
 * Adapts an editor mouse event by looking at the gutter icon renderer under it. When that renderer
 * is not a CoverageMarkerIcon, the icon is null, the line is -1, the path is empty and
 * getMarkerIsSet is false. Otherwise all of these come from the icon.
 */
package com.dranoza.software.ncrunch.editor.coveragemarkerevent

import com.intellij.openapi.editor.event.EditorMouseEvent
import com.dranoza.software.ncrunch.editor.CoverageMarkerIcon

class CoverageMarkerMouseEvent(
    editorMouseEvent: EditorMouseEvent
) : AbstractCoverageMarkerMouseEvent(editorMouseEvent.editor, editorMouseEvent.mouseEvent),
    ICoverageMarkerMouseEvent {

    private val renderer = editorMouseEvent.gutterIconRenderer

    override fun isOnMarkerIcon() = renderer is CoverageMarkerIcon

    override fun getMarkerIcon() = renderer as? CoverageMarkerIcon

    override fun getMarkerLine() = getMarkerIcon()?.line ?: -1

    override fun getMarkerIsSet() = if (!isOnMarkerIcon()) false else getMarkerIcon() != null

    override fun getMarkerPath() = getMarkerIcon()?.path ?: ""
}

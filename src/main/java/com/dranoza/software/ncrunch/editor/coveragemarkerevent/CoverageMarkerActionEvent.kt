/*
 * Adapts an action event for a known, non-null coverage marker icon, so both the on-icon and set
 * flags are true. The action's input event is cast to a MouseEvent, so it must be one. The line
 * and path are read from the given icon.
 */
package com.dranoza.software.ncrunch.editor.coveragemarkerevent

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.dranoza.software.ncrunch.editor.CoverageMarkerIcon
import java.awt.event.MouseEvent

class CoverageMarkerActionEvent(actionEvent: AnActionEvent,
                                editor: Editor,
                                private val icon: CoverageMarkerIcon
) : AbstractCoverageMarkerMouseEvent(editor, actionEvent.inputEvent as MouseEvent), ICoverageMarkerMouseEvent {

    override fun isOnMarkerIcon() = true

    override fun getMarkerIcon() = icon

    override fun getMarkerLine() = getMarkerIcon().line

    override fun getMarkerIsSet() = true

    override fun getMarkerPath() = getMarkerIcon().path
}

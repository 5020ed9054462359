/*
 * Watches tool window manager events for one tool window. On each event it passes the window's
 * current visibility and type to a callback, with a flag telling whether either differs from the
 * last recorded values.
 */
package com.dranoza.software.ncrunch.toolwindows

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

class ToolWindowStateChangeListener(
    private val window: ToolWindow,
    private val wormholeWindow: BaseToolWindowFactory.WormholeWindow,
    private val function: (BaseToolWindowFactory.WormholeWindow, Boolean, Boolean, ToolWindowType) -> Unit
) : ToolWindowManagerListener {
    private var previousState = window.isVisible;
    private var previousWindowType: ToolWindowType = window.type;
    /**
     * The callback runs on every manager event, not only on changes. The recorded values are
     * updated before it runs, so the next event compares against this one.
     */
    override fun stateChanged(toolWindowManager: ToolWindowManager) {
        val windowStateChanged = (window.isVisible != previousState || window.type != previousWindowType);
        if (windowStateChanged) {
            previousWindowType = window.type;
            previousState = window.isVisible;
        }

        function(wormholeWindow, windowStateChanged, window.isVisible, window.type)
        super.stateChanged(toolWindowManager)
    }
}

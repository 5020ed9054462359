// Stand-in for the host IDE (IntelliJ platform): the tool window state topic.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
    fun stateChanged(toolWindowManager: ToolWindowManager) {}

    companion object {
        @JvmField val TOPIC = Topic(ToolWindowManagerListener::class.java)
    }
}

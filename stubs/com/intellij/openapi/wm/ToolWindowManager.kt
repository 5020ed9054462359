// Stand-in for the host IDE (IntelliJ platform): tool windows, docked in the launcher window or in
// a window of their own; each show, hide, activation or type change is published on the project's
// bus.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Window
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities

enum class ToolWindowType { DOCKED, FLOATING, WINDOWED }

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow internal constructor(
    private val manager: ToolWindowManager,
    val id: String,
    private val factory: ToolWindowFactory
) {
    private val panel = JPanel(BorderLayout()).apply { preferredSize = Dimension(600, 220) }
    private var contentCreated = false
    private var ownWindow: Window? = null

    val contentManager = ContentManager(panel)
    var isVisible = false
        private set
    var type = ToolWindowType.DOCKED
        private set

    fun show() {
        if (!contentCreated) {
            contentCreated = true
            factory.createToolWindowContent(manager.project, this)
        }
        isVisible = true
        place()
        manager.stateChanged()
    }

    fun hide() {
        isVisible = false
        place()
        manager.stateChanged()
    }

    fun activate(runnable: Runnable?) {
        if (!isVisible) show()
        manager.activeToolWindowId = id
        (panel.components.firstOrNull() as? javax.swing.JComponent)?.requestFocusInWindow()
        runnable?.run()
        manager.stateChanged()
    }

    fun setType(newType: ToolWindowType, runnable: Runnable?) {
        type = newType
        place()
        runnable?.run()
        manager.stateChanged()
    }

    private fun place() {
        ownWindow?.let { it.remove(panel); it.dispose() }
        ownWindow = null
        manager.dockArea.remove(panel)
        if (isVisible && type == ToolWindowType.DOCKED) {
            // Docking clears the dock area, so only one docked tool window shows at a time, and
            // any other docked one leaves the area while its isVisible stays true; IntelliJ docks
            // tool windows side by side by anchor.
            manager.dockArea.removeAll()
            manager.dockArea.add(panel)
        } else if (isVisible) {
            val owner = SwingUtilities.getWindowAncestor(manager.dockArea)
            val window = if (type == ToolWindowType.FLOATING) JDialog(owner, id) else JFrame(id)
            window.add(panel)
            window.pack()
            window.isVisible = true
            ownWindow = window
        }
        manager.dockArea.revalidate()
        manager.dockArea.repaint()
    }
}

class ToolWindowManager(val project: Project) {
    private val toolWindows = LinkedHashMap<String, ToolWindow>()
    var activeToolWindowId: String? = null
        internal set

    /** Where docked tool windows show in the launcher window. */
    val dockArea = JPanel(BorderLayout())

    val toolWindowIds: List<String> get() = toolWindows.keys.toList()

    fun registerToolWindow(id: String, factory: ToolWindowFactory): ToolWindow =
        ToolWindow(this, id, factory).also { toolWindows[id] = it }

    fun getToolWindow(id: String?): ToolWindow? = toolWindows[id]

    internal fun stateChanged() =
        project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(this)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}

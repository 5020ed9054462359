/*
 * Opens NCrunch tool windows in the shared host and checks how their panels embed a native window
 * handle sent by the engine. It also checks that panels report focus changes, float and dock,
 * report their size and scale, and respond to showToolWindow. Each panel is found as the one
 * WormholeWindow that was not known before. So shownPanels must keep every panel found so far,
 * across all tests.
 */
package com.dranoza.software.ncrunch.toolwindows

import com.dranoza.software.ncrunch.HostFixture
import com.dranoza.software.ncrunch.descendants
import com.dranoza.software.ncrunch.onUi
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.wormhole.awt.Wormhole
import com.jetbrains.wormhole.interop.windows.WindowsWindowId
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.FocusEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JLabel
import javax.swing.SwingUtilities

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ToolWindowTest {
    private val host = HostFixture()

    @AfterAll
    fun close() = host.close()

    /**
     * The non-null assertion fails the test at once if no tool window has this id.
     */
    private fun toolWindow(id: String) = ToolWindowManager.getInstance(host.project).getToolWindow(id)!!

    private val shownPanels = HashMap<String, BaseToolWindowFactory.WormholeWindow>()

    /** Shows the tool window and finds its panel, the one that is new among the showing panels. */
    private fun show(id: String): BaseToolWindowFactory.WormholeWindow {
        // If two unknown panels show at once, singleOrNull gives null and the wait times out.
        val known = shownPanels.values.toSet()
        host.launcher.execute("toolwindow \"$id\" show")
        var panel: BaseToolWindowFactory.WormholeWindow? = null
        host.awaitCondition("the panel of $id") {
            panel = java.awt.Window.getWindows().flatMap { descendants(it) }
                .filterIsInstance<BaseToolWindowFactory.WormholeWindow>().singleOrNull { it !in known }
            panel != null
        }
        shownPanels[id] = panel!!
        return panel!!
    }


    @Test
    fun `a bind for the window's name embeds the handle in place of the loading label`() {
        val panel = show("Tests Window")
        host.awaitEngineLine("toolWindowOpened \"Tests Window\"")
        // Before any bind, the panel holds a loading label.
        assertTrue(onUi { panel.components.any { it is JLabel && it.text.startsWith("NCrunch is loading") } })

        // A bind that names another window must leave this panel's wormhole without an embedded
        // window; settle gives the command time to arrive first.
        host.engine("bindToolWindow 0x5150 \"Metrics Window\"")
        host.settle()
        assertNull(onUi { descendants(panel).filterIsInstance<Wormhole>().firstOrNull()?.embeddedWindow })

        host.engine("bindToolWindow 0x5150 \"Tests Window\"")
        // Once the name matches, the handle 0x5150 shows up as WindowsWindowId(0x5150), and the
        // loading label is then gone.
        host.awaitCondition("the embedded handle") { descendants(panel).filterIsInstance<Wormhole>().any { it.embeddedWindow == WindowsWindowId(0x5150) } }
        assertFalse(onUi { panel.components.any { it is JLabel } })
    }

    @Test
    fun `focus leaving the panel is reported and the engine can give it focus back`() {
        val panel = show("HotSpots Window")
        host.engine("bindToolWindow 0x7000 \"HotSpots Window\"")
        host.awaitCondition("the embedded handle") { descendants(panel).filterIsInstance<Wormhole>().any { it.embeddedWindow != null } }
        // The Windows id closest to the panel relative to the launcher frame; its pointer must
        // appear as parentPointer in the focus report.
        val windowId = onUi { descendants(panel).filterIsInstance<Wormhole>().single().calculateClosestWindowsId(host.launcher.frame) as WindowsWindowId }

        // Calls the panel's focus listeners directly with a lost-focus event, without moving the
        // real focus.
        SwingUtilities.invokeAndWait { panel.focusListeners.forEach { it.focusLost(FocusEvent(panel, FocusEvent.FOCUS_LOST)) } }
        assertEquals("toolWindowFocusChangeFromRider ToolWindowFocus ( windowName = \"HotSpots Window\" focused = false parentPointer = ${windowId.pointer} floating = false )",
            host.awaitEngineLine("toolWindowFocusChangeFromRider ToolWindowFocus ( windowName = \"HotSpots Window\""))

        // Focus moves to the frame first, so the engine's request has to bring it back to the
        // panel.
        SwingUtilities.invokeAndWait { host.launcher.frame.toFront(); host.launcher.frame.requestFocus() }
        host.engine("toolWindowFocussedFromNCrunch \"HotSpots Window\"")
        host.awaitCondition("focus on the panel") { KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner === panel }
    }

    @Test
    fun `turning the tool window floating and back releases and embeds the same handle again`() {
        val panel = show("Configuration Window")
        host.engine("bindToolWindow 0x6000 \"Configuration Window\"")
        val wormhole = onUi { panel.wormhole }
        host.awaitCondition("the embedded handle") { wormhole.embeddedWindow == WindowsWindowId(0x6000) }
        val embedded = CopyOnWriteArrayList<Any?>()
        // Records each new value of embeddedWindow. Floating releases the handle (null) and embeds
        // it again, and docking repeats that pair, giving four entries in all.
        wormhole.addPropertyChangeListener("embeddedWindow") { embedded.add(it.newValue) }

        host.launcher.execute("toolwindow \"Configuration Window\" floating")
        host.awaitCondition("the floating panel") { panel.isToolWindowPanelFloating && SwingUtilities.getWindowAncestor(panel) !== host.launcher.frame }
        host.settle()
        assertEquals(listOf(null, WindowsWindowId(0x6000)), embedded)

        host.launcher.execute("toolwindow \"Configuration Window\" docked")
        host.awaitCondition("the docked panel") { !panel.isToolWindowPanelFloating && SwingUtilities.getWindowAncestor(panel) === host.launcher.frame }
        host.settle()
        assertEquals(listOf(null, WindowsWindowId(0x6000), null, WindowsWindowId(0x6000)), embedded)
    }

    @Test
    fun `resizing the panel reports its size and scale`() {
        val panel = show("Metrics Window")
        // validate lays the panel out at 321 by 123, and the report must carry those numbers with
        // scale 1.0.
        SwingUtilities.invokeAndWait { panel.setSize(321, 123); panel.validate() }
        host.awaitEngineLine("scalingChangedForToolWindow ToolWindowScalingChanged ( windowName = \"Metrics Window\" scale = 1.0 width = 321 height = 123 )")
    }

    @Test
    fun `showToolWindow shows a hidden tool window and activates a visible one`() {
        val processing = toolWindow("Processing Window")
        // The Processing window starts hidden. The first command shows it and the engine receives
        // toolWindowOpened; the second, on a window that is now visible, only activates it.
        assertFalse(processing.isVisible)
        host.engine("showToolWindow \"Processing Window\"")
        host.awaitCondition("the shown tool window") { processing.isVisible }
        host.awaitEngineLine("toolWindowOpened \"Processing Window\"")

        host.engine("showToolWindow \"Processing Window\"")
        host.awaitCondition("the activated tool window") { ToolWindowManager.getInstance(host.project).activeToolWindowId == "Processing Window" }
    }
}

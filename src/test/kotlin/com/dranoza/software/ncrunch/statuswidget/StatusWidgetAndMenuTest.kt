package com.dranoza.software.ncrunch.statuswidget

import com.dranoza.software.ncrunch.HostFixture
import com.dranoza.software.ncrunch.descendants
import com.dranoza.software.ncrunch.onUi
import com.dranoza.software.ncrunch.menu.NCrunchToggleAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import engine.EngineStandIn
import launcher.LauncherProject
import com.intellij.openapi.actionSystem.DefaultActionGroup
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Component
import java.awt.Window
import java.awt.event.MouseEvent
import standin.SolutionProtocol
import standin.SwingScheduler
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JCheckBoxMenuItem
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextPane
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StatusWidgetAndMenuTest {
    private val host = HostFixture()
    /**
     * The menu guid that every expected menuClicked line carries, both for crunchMenu items and
     * for the test's own toggle.
     */
    private val guid = "5570eab3-9d8e-4577-95b6-604b88ace02e"

    @AfterAll
    fun close() = host.close()

    /**
     * Closes any popup a test left open, so that the next openCrunchMenu finds only its own popup.
     */
    @AfterEach
    fun closeMenus() = SwingUtilities.invokeAndWait { MenuSelectionManager.defaultManager().clearSelectedPath() }


    private val widget: NCrunchStatusBarWidget
        get() = onUi { host.launcher.statusBar.components.filterIsInstance<NCrunchStatusBarWidget>().single() }

    private fun mouse(component: Component, id: Int) = SwingUtilities.invokeAndWait {
        // Dispatches a synthetic primary-button event with one click at point (2, 2) straight to
        // the component. It reaches the component's listeners without any real mouse input.
        component.dispatchEvent(MouseEvent(component, id, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1))
    }

    /** Clicks the widget and returns the items of the popup it opens, submenus flattened. */
    private fun openCrunchMenu(): List<JMenuItem> {
        mouse(widget, MouseEvent.MOUSE_CLICKED)
        var popup: JPopupMenu? = null
        host.awaitCondition("the crunchMenu popup") {
            // Polls the menu selection path until a visible popup appears after the click, and
            // keeps the first one.
            popup = MenuSelectionManager.defaultManager().selectedPath.filterIsInstance<JPopupMenu>().firstOrNull { it.isVisible }
            popup != null
        }
        return onUi { descendants(popup!!).filterIsInstance<JMenuItem>() }
    }

    @Test
    fun `the installed widget reports its height and binding, and again when resized`() {
        host.awaitEngineLine("bindingStatusIcon")
        host.awaitEngineLine("sendStatusIconHeight")
        // Counted after the initial report, so resizing to height 31 must produce exactly the next
        // sendStatusIconHeight line.
        val heights = host.engineLineCount("sendStatusIconHeight")
        SwingUtilities.invokeAndWait { widget.setSize(40, 31) }
        assertEquals("sendStatusIconHeight 31", host.awaitEngineLine("sendStatusIconHeight", skip = heights))
    }

    @Test
    fun `hovering asks for the status window and leaving hides it`() {
        val size = onUi { widget.size }
        mouse(widget, MouseEvent.MOUSE_ENTERED)
        // The expected location pairs xOnScreen with the negated height and yOnScreen with the
        // negated width. For a widget 40 wide and 31 high, the line reads xOnScreen = -31
        // yOnScreen = -40.
        assertEquals("requestStatusIconWindow WindowLocation ( xOnScreen = ${-size.height} yOnScreen = ${-size.width} )",
            host.awaitEngineLine("requestStatusIconWindow"))
        mouse(widget, MouseEvent.MOUSE_EXITED)
        host.awaitEngineLine("hideStatusIconWindow")
    }

    @Test
    fun `a left click opens the crunchMenu above the widget`() {
        val texts = openCrunchMenu().map { it.text }
        assertTrue(texts.containsAll(listOf("Set Engine Mode", "Customise Engine Modes...", "Covering Tests Under Cursor",
            "Ignore covering test", "Activate Endless Churn Mode", "About")), texts.toString())
        val popup = onUi { MenuSelectionManager.defaultManager().selectedPath.filterIsInstance<JPopupMenu>().first() }
        val (popupAt, widgetAt) = onUi { popup.locationOnScreen to widget.locationOnScreen }
        // The popup opens to the left of the widget: its x equals the widget's x minus the popup's
        // width.
        assertEquals(widgetAt.x - onUi { popup.width }, popupAt.x)
    }

    @Test
    fun `a corner popup shows its content and labels, calls back on a link and hides on request`() {
        host.engine("showCornerPopup \"3 tests failed\" 300 120 \"Tests failed\" false \"Show\" true")
        fun shown() = Window.getWindows().flatMap { descendants(it) }.filter { it.isShowing }
        // The link label's text is underlined HTML, so the label is matched by that exact markup.
        host.awaitCondition("the balloon") { shown().any { it is JLabel && it.text == "<html><u>Show</u></html>" } }
        val (title, texts) = onUi { shown().filterIsInstance<JLabel>().map { it.text } to shown().filterIsInstance<JTextPane>().map { it.text } }
        assertTrue("NCrunch" in title)
        assertTrue(texts.any { "3 tests failed" in it } && texts.any { "Tests failed" in it })

        val link = onUi { shown().filterIsInstance<JLabel>().single { it.text == "<html><u>Show</u></html>" } }
        mouse(link, MouseEvent.MOUSE_CLICKED)
        // The last token of the engine's line for the Show label is its globalIdentifier, which
        // the link click must send back in cornerPopupCallBack.
        val identifier = host.awaitEngineLine("label \"Show\" globalIdentifier ").substringAfterLast(' ')
        assertEquals("cornerPopupCallBack $identifier", host.awaitEngineLine("cornerPopupCallBack"))

        host.engine("hideCornerPopup")
        host.awaitCondition("the hidden balloon") { !link.isShowing }
    }

    @Test
    fun `engine menu status and text drive the items, and a click reports the item`() {
        openCrunchMenu()
        closeMenus()
        // Opening the menu asks once each for the status of items 320 and 304.
        assertEquals(1, host.engineLineCount("requestMenuStatus 320"))
        assertEquals(1, host.engineLineCount("requestMenuStatus 304"))

        // The checks below expect item 320 to be disabled and renamed About NCrunch, no
        // Configuration... item, and an enabled Run Configuration Wizard. Text sent for the
        // unknown id 9999 must not show up anywhere.
        host.engine("getMenuStatus 320 false true false")
        host.engine("getMenuText 320 \"About NCrunch\"")
        host.engine("getMenuStatus 304 true false false")
        host.engine("getMenuText 9999 \"Nobody's\"")
        host.settle()
        val items = openCrunchMenu()
        // Reopening the menu must not ask again for 320, as the count stays at one.
        assertEquals(1, host.engineLineCount("requestMenuStatus 320"))
        val about = items.single { it.text == "About NCrunch" }
        assertFalse(about.isEnabled)
        assertTrue(items.none { it.text == "Configuration..." })
        assertTrue(items.single { it.text == "Run Configuration Wizard" }.isEnabled)

        SwingUtilities.invokeAndWait { items.single { it.text == "Activate Endless Churn Mode" }.doClick(0) }
        // The click on Activate Endless Churn Mode must be reported with id 848. The awaited
        // prefix leaves off the closing bracket, and the full line is compared afterwards.
        assertEquals("menuClicked MenuItemId ( guid = $guid id = 848 )", host.awaitEngineLine("menuClicked MenuItemId ( guid = $guid id = 848"))
    }

    @Test
    fun `a toggle item follows the engine's checked state, clicks report it, and a later solution binds it too`() {
        val toggle = object : NCrunchToggleAction(UUID.fromString(guid), 4242, "Show coverage", true, true, false) {}
        val group = DefaultActionGroup().apply { add(toggle) }
        // Builds a fresh popup menu from the group on each call, so the checkbox shows the
        // toggle's state at that moment.
        fun item() = onUi { ActionManager.getInstance().createActionPopupMenu("test", group).component.components.single() as JCheckBoxMenuItem }
        assertFalse(item().isSelected)
        host.awaitEngineLine("requestMenuStatus 4242")

        host.engine("getMenuStatus 4242 true true true")
        host.settle()
        val checked = item()
        assertTrue(checked.isSelected)
        SwingUtilities.invokeAndWait { checked.doClick(0) }
        assertEquals("menuClicked MenuItemId ( guid = $guid id = 4242 )", host.awaitEngineLine("menuClicked MenuItemId ( guid = $guid id = 4242"))

        // A solution opened later binds the toggle to its own engine too.
        val secondLifetime = LifetimeDefinition()
        val (solution, port) = SolutionProtocol.serve(secondLifetime, SwingScheduler, 0)
        val second = LauncherProject("second", solution)
        val secondEngineLines = CopyOnWriteArrayList<String>()
        EngineStandIn(secondLifetime, port) { secondEngineLines.add(it) }
        try {
            onUi { toggle.update(AnActionEvent(second, toggle.templatePresentation.clone(), null)) }
            host.awaitCondition("the second engine's request") { "requestMenuStatus 4242" in secondEngineLines }
        } finally {
            // Disposes the extra project before ending its lifetime, whether or not the request
            // arrived.
            onUi { Disposer.dispose(second) }
            secondLifetime.terminate()
        }
    }
}

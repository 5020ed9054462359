package com.dranoza.software.ncrunch

import com.intellij.notification.NotificationType
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * The per-class lifecycle lets the fixture be created once as a field and closed in the non-static
 * AfterAll method below.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartupTest {
    private val host = HostFixture()

    @AfterAll
    fun close() = host.close()

    private fun panelTheme(): String {
        var theme = ""
        SwingUtilities.invokeAndWait {
            // Reads the colours on the UI thread and formats them the way the engine receives the
            // theme, so the expected line follows the current look and feel instead of fixed
            // numbers.
            theme = "RiderThemeInfo ( foreground = ${UIManager.getColor("Panel.foreground").rgb} background = ${UIManager.getColor("Panel.background").rgb} )"
        }
        return theme
    }

    @Test
    fun `startup sends the theme and reports the loaded solution, again on request`() {
        assertEquals("updateRiderThemeInfo ${panelTheme()}", host.awaitEngineLine("updateRiderThemeInfo"))
        host.awaitEngineLine("solutionIsLoaded")
        assertTrue(host.log().contains("NCrunch is starting up, version: 1.0.0, Rider version: 2023.2"))

        // Earlier tests on the shared host may already have produced solutionIsLoaded lines. With
        // skip = before, the wait is for the next one: with two already received, it waits for the
        // third.
        val before = host.engineLineCount("solutionIsLoaded")
        host.engine("requestSolutionIsLoaded")
        host.awaitEngineLine("solutionIsLoaded", skip = before)
    }

    @Test
    fun `a different engine version is reported once and the same version is not`() {
        host.awaitEngineLine("solutionIsLoaded")
        // The matching version 1.0.0 must raise nothing, and the different 0.9.1 exactly one error
        // notification. The settle below gives a second notification time to arrive before the
        // count is checked.
        host.engine("nCrunchVersion 1.0.0")
        host.engine("nCrunchVersion 0.9.1")
        host.awaitCondition("the version notification") { host.notifications.any { it.title == "NCrunch deployment is not correct" } }
        host.settle()

        val versionNotifications = host.notifications.filter { it.title == "NCrunch deployment is not correct" }
        assertEquals(1, versionNotifications.size)
        assertEquals(NotificationType.ERROR, versionNotifications[0].type)
        assertEquals("NCrunch Notifications", versionNotifications[0].groupId)
        assertTrue(versionNotifications[0].content.contains("NCrunch .net binary version: 0.9.1"))
    }

    @Test
    fun `switching the theme and requesting it send the panel colours`() {
        host.awaitEngineLine("updateRiderThemeInfo")
        val sent = host.engineLineCount("updateRiderThemeInfo")
        host.launcher.execute("theme dark")
        val dark = panelTheme()
        assertEquals("updateRiderThemeInfo $dark", host.awaitEngineLine("updateRiderThemeInfo", skip = sent))

        host.engine("requestRiderTheme")
        assertEquals("updateRiderThemeInfo $dark", host.awaitEngineLine("updateRiderThemeInfo", skip = sent + 1))
        // Switches back so that later tests on the shared host see the light theme again.
        host.launcher.execute("theme light")
    }

    @Test
    fun `engine errors become notifications and unified log lines reach the log`() {
        host.engine("errorEvent \"Build failed\" \"CS1002: ; expected\"")
        host.engine("logUnified \"engine is idle\"")
        host.awaitCondition("the error notification") { host.notifications.any { it.title == "Build failed" } }
        val error = host.notifications.single { it.title == "Build failed" }
        assertEquals("CS1002: ; expected", error.content)
        assertEquals(NotificationType.ERROR, error.type)
        host.awaitCondition("the unified log line") { host.log().contains("[${host.project.name}] Unified NCrunch: engine is idle") }
        assertTrue(host.launcher.shownNotifications.any { it.contains("Build failed") })
    }

    @Test
    fun `freeze diagnostics mark their start and snapshot a stalled UI thread once`() {
        val folder = File("C:\\Temp\\NCrunchRiderDiagnostics")
        host.awaitCondition("the diagnostics markers") {
            folder.list().orEmpty().any { it.startsWith("ncrunch-rider-freeze-diagnostics-activation-") } &&
                folder.list().orEmpty().any { it.startsWith("ncrunch-rider-freeze-diagnostics-started-") }
        }
        // The 2 after freeze- keeps the activation and started markers out, since their names
        // continue with freeze-diagnostics- instead.
        fun snapshots() = folder.listFiles().orEmpty().filter { it.name.startsWith("ncrunch-rider-freeze-2") }
        val before = snapshots().size

        // Blocks the UI thread for six seconds so that it stalls long enough to be caught. Exactly
        // one new snapshot must then appear, containing every listed section.
        SwingUtilities.invokeAndWait { Thread.sleep(6_000) }
        host.settle(1_500)

        val written = snapshots().sortedBy { it.lastModified() }
        assertEquals(before + 1, written.size)
        val snapshot = written.last().readText()
        listOf("Heartbeat gap:", "EDT Queue Snapshot", "postedEventCount=", "Last EDT Window Snapshot", "Recent GC Events",
            "Recent NCrunch Events", "Thread Dump", "\"AWT-EventQueue-", "Coroutine Dump").forEach {
            assertTrue(snapshot.contains(it), "the snapshot lacks $it")
        }
    }
}

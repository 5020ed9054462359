package com.dranoza.software.ncrunch

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import engine.EngineStandIn
import launcher.HostLauncher
import org.junit.jupiter.api.Assertions.fail
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.awt.Component
import java.awt.Container
import javax.swing.JMenu
import javax.swing.SwingUtilities

/**
 * Opens a solution folder in the host launcher, which loads plugin.xml, and connects the engine
 * stand-in to it; records what the engine receives, the notifications and the host's log.
 */
class HostFixture : AutoCloseable {
    val logFile: File = File("host-test.log").absoluteFile.also { it.delete() }
    val solutionFolder: Path = Files.createTempDirectory("solution").also {
        Files.writeString(it.resolve("Calculator.cs"), (1..30).joinToString("\n") { line -> "// line $line" })
    }
    val notifications = CopyOnWriteArrayList<Notification>()
    private val notificationPart = Disposer.newDisposable("test notifications")
    val launcher: HostLauncher
    private val engineLifetime = LifetimeDefinition()
    val engineLines = CopyOnWriteArrayList<String>()
    val engine: EngineStandIn

    init {
        System.setProperty("host.log", logFile.path)
        ApplicationManager.getApplication().messageBus.connect(notificationPart).subscribe(Notifications.TOPIC, object : Notifications {
            override fun notify(notification: Notification) {
                notifications.add(notification)
            }
        })
        launcher = HostLauncher.open(solutionFolder, 0)
        engine = EngineStandIn(engineLifetime, launcher.port) { engineLines.add(it) }
    }

    val project get() = launcher.project

    /** Fires an engine command, which must be well formed. */
    fun engine(command: String) {
        engine.execute(command)?.let { fail<Unit>(it) }
    }

    /** Waits until the engine has received a line that starts with the prefix, after the first `skip` such lines. */
    fun awaitEngineLine(prefix: String, skip: Int = 0, timeoutMs: Long = 10_000): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            engineLines.filter { it.startsWith(prefix) }.getOrNull(skip)?.let { return it }
            Thread.sleep(20)
        }
        fail<Unit>("The engine received no '$prefix' (#${skip + 1}); it received:\n${engineLines.joinToString("\n")}")
        error("unreachable")
    }

    fun engineLineCount(prefix: String) = engineLines.count { it.startsWith(prefix) }

    fun awaitCondition(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            var met = false
            SwingUtilities.invokeAndWait { met = condition() }
            if (met) return
            Thread.sleep(20)
        }
        fail<Unit>("Timed out waiting for: $what")
    }

    /** Lets the UI thread and the protocol deliver what is in flight. */
    fun settle(ms: Long = 300) {
        Thread.sleep(ms)
        SwingUtilities.invokeAndWait {}
    }

    fun log(): String = if (logFile.exists()) logFile.readText() else ""

    override fun close() {
        engineLifetime.terminate()
        launcher.close()
        Disposer.dispose(notificationPart)
    }
}

/** The component and everything inside it, the items of a menu's popup included. */
fun descendants(root: Component): List<Component> =
    listOf(root) + ((root as? Container)?.components.orEmpty().flatMap { descendants(it) }) +
        ((root as? JMenu)?.popupMenu?.let { descendants(it) }.orEmpty())

/** Runs the block on the UI thread and returns its result. */
fun <T> onUi(block: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return block()
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/*
 * Sends editor-related engine commands to the shared host and checks their effect on the IDE:
 * jumping to a position, toggling a line breakpoint, attaching to and detaching from a live
 * process, and reporting a closed editor. The attach test runs several rounds against one sleep
 * process. It adds debugger session listeners to decide whether a new session becomes ready at
 * once or ends at once.
 */
package com.dranoza.software.ncrunch.editor

import com.dranoza.software.ncrunch.HostFixture
import com.dranoza.software.ncrunch.onUi
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XLineBreakpoint
import com.jetbrains.rider.debugger.DotNetDebugProcess
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files
import javax.swing.SwingUtilities

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EditorJobsTest {
    private val host = HostFixture()
    private val file = host.solutionFolder.resolve("Calculator.cs")
    private val path = file.toString()
    private val editors get() = FileEditorManager.getInstance(host.project)

    @AfterAll
    fun close() = host.close()


    @Test
    fun `jumpToDocument selects the file's editor with the caret at the position`() {
        // The engine sends 12 and 4, and the caret is expected at LogicalPosition(12, 4), so line
        // and column reach the caret unchanged.
        host.engine("jumpToDocument \"$path\" 12 4")
        host.awaitCondition("the jump") {
            (editors.selectedEditors.singleOrNull() as? TextEditor)?.editor?.caretModel?.primaryCaret?.logicalPosition == LogicalPosition(12, 4)
        }
        assertEquals(path, onUi { editors.selectedEditors.single().file!!.path })
    }

    @Test
    fun `setBreakPoint toggles a breakpoint on the line above the given one`() {
        val breakpoints = XDebuggerManager.getInstance(host.project).lineBreakpoints
        val virtualFile = VirtualFileManager.getInstance().findFileByNioPath(file)!!
        host.engine("setBreakPoint \"$path\" 5")
        host.awaitCondition("the breakpoint") { breakpoints == listOf(XLineBreakpoint(virtualFile, 4)) }
        host.engine("setBreakPoint \"$path\" 5")
        host.awaitCondition("the removed breakpoint") { breakpoints.isEmpty() }
    }

    @Test
    fun `attachToProcess starts a session and reports it once, unknown pids and a session that never starts are errors, detach ends it`() {
        // The sleeping process stays alive for the whole test, so its pid can be attached to
        // repeatedly; the finally block destroys it.
        val process = ProcessBuilder("sleep", "60").start()
        val debugger = XDebuggerManager.getInstance(host.project)
        // Makes the target ready as its session starts, before the plug-in first checks it; the
        // target still signals targetReady a moment later.
        val readyAtStart = { (debugger.currentSession?.debugProcess as? DotNetDebugProcess)?.initializedDebugConnection?.set(true); Unit }
        // Ends each session as it starts, so no attached session ever becomes current.
        val stopAtStart = { debugger.currentSession?.let(debugger::stopSession); Unit }
        try {
            host.engine("attachToProcess ${process.pid()}")
            host.awaitEngineLine("debuggerAttached ProcessId ( id = ${process.pid()} )")
            assertTrue(debugger.currentSession!!.sessionName.startsWith("sleep (${process.pid()}"))
            host.engine("detachFromProcess ${process.pid()}")
            host.awaitCondition("the ended session") { debugger.currentSession == null }

            debugger.sessionListeners.add(readyAtStart)
            host.engine("attachToProcess ${process.pid()}")
            // The second attach, with its target made ready as the session starts, must still
            // report debuggerAttached only once. So after the settle the total stays at two.
            host.awaitEngineLine("debuggerAttached", skip = 1)
            host.settle(600)
            assertEquals(2, host.engineLineCount("debuggerAttached"))
            host.engine("detachFromProcess ${process.pid()}")
            host.awaitCondition("the ended session") { debugger.currentSession == null }

            // This pid is expected to match no process, so the attach must end in a Process not
            // found error.
            host.engine("attachToProcess 999999999")
            host.awaitCondition("the error") { host.notifications.any { it.title == "Process not found" && it.type == NotificationType.ERROR } }

            debugger.sessionListeners.add(stopAtStart)
            host.engine("attachToProcess ${process.pid()}")
            // Every session is stopped as it starts, so the plug-in never sees one and reports
            // that it did not start. The longer limit leaves room for the plug-in's own wait
            // before it gives up.
            host.awaitCondition("the timeout error", timeoutMs = 40_000) {
                host.notifications.any { it.title == "The attached debug session did not start" && it.type == NotificationType.ERROR }
            }
        } finally {
            // Removing both listeners keeps them off later sessions on the shared host; a listener
            // that was never added is simply not found.
            debugger.sessionListeners.removeAll(listOf(readyAtStart, stopAtStart))
            process.destroy()
        }
    }

    @Test
    fun `closing an open file tells the engine`() {
        val other = host.solutionFolder.resolve("Other.cs")
        Files.writeString(other, "class Other {}\n")
        // A null result means the launcher accepted the command, so both the open and the close
        // must succeed before the editorClosed line is awaited.
        assertNull(host.launcher.execute("open Other.cs"))
        assertNull(host.launcher.execute("close Other.cs"))
        host.awaitEngineLine("editorClosed \"$other\"")
    }
}

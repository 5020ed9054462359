// Stand-in for the host IDE (IntelliJ platform): the project's debugger sessions and line
// breakpoints; the launcher's status bar shows the current session.
package com.intellij.xdebugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

abstract class ProcessHandler {
    abstract fun detachProcess()
}

abstract class XDebugProcess {
    abstract val processHandler: ProcessHandler
    lateinit var session: XDebugSession
        internal set
}

class XDebugSession internal constructor(val sessionName: String, val debugProcess: XDebugProcess)

data class XLineBreakpoint(val file: VirtualFile, val line: Int)

interface XSourcePosition {
    val file: VirtualFile
    val line: Int
}

class XDebuggerManager(private val project: Project) {
    private val logger = Logger.getInstance(XDebuggerManager::class.java)
    val lineBreakpoints = CopyOnWriteArrayList<XLineBreakpoint>()
    /**
     * Session changes reach these plain callbacks, run on the calling thread at each start and
     * stop; the IntelliJ platform reports them to XDebuggerManagerListener through the message
     * bus.
     */
    val sessionListeners = CopyOnWriteArrayList<() -> Unit>()

    @Volatile var currentSession: XDebugSession? = null
        private set

    fun startSession(sessionName: String, debugProcess: XDebugProcess): XDebugSession {
        val session = XDebugSession(sessionName, debugProcess)
        debugProcess.session = session
        currentSession = session
        logger.info("Debug session started: $sessionName")
        sessionListeners.forEach { it() }
        return session
    }

    fun stopSession(session: XDebugSession) {
        if (currentSession === session) currentSession = null
        logger.info("Debug session ended: ${session.sessionName}")
        sessionListeners.forEach { it() }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
    }
}

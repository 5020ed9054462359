// Stand-in for the host IDE (Rider SDK): a .NET debug process; the stand-in has no debugger
// engine, so its target becomes ready a moment after the session starts.
package com.jetbrains.rider.debugger

import com.intellij.xdebugger.ProcessHandler
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import javax.swing.Timer

class RunsInMixedMode(val value: Boolean)

class DebuggerSessionProxy {
    val targetReady = Signal<Unit>()
    val initialized = OptProperty<Boolean>()
}

class DotNetDebugProcess(private val manager: XDebuggerManager) : XDebugProcess() {
    val sessionProxy = DebuggerSessionProxy()
    val initializedDebugConnection = OptProperty<Boolean>()

    override val processHandler = object : ProcessHandler() {
        override fun detachProcess() = manager.stopSession(session)
    }

    /** Makes the target ready on the UI thread after the given delay. */
    fun becomeReadyAfter(delayMs: Int) = Timer(delayMs) {
        initializedDebugConnection.set(true)
        sessionProxy.initialized.set(true)
        sessionProxy.targetReady.fire(Unit)
    }.apply { isRepeats = false }.start()
}

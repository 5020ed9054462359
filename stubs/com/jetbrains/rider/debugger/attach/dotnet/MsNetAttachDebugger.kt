// Stand-in for the host IDE (Rider SDK): attaching starts a debug session for the process.
package com.jetbrains.rider.debugger.attach.dotnet

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.attach.LocalAttachHost
import com.jetbrains.rider.debugger.DotNetDebugProcess
import com.jetbrains.rider.debugger.RunsInMixedMode
import com.jetbrains.rider.model.GenericProcessInfoBase
import com.jetbrains.rider.model.ProcessRuntimeInfo

class MsNetAttachDebugger(
    private val process: GenericProcessInfoBase,
    private val runtime: ProcessRuntimeInfo,
    private val mixedMode: RunsInMixedMode
) {
    /**
     * No debugger attaches: the constructor's process and mixed-mode flag go unread; only a
     * session starts.
     */
    fun attachDebugSession(project: Project, host: LocalAttachHost, processInfo: ProcessInfo) {
        val manager = XDebuggerManager.getInstance(project)
        val debugProcess = DotNetDebugProcess(manager)
        manager.startSession("${processInfo.executableName} (${processInfo.pid}, ${runtime.name})", debugProcess)
        debugProcess.becomeReadyAfter(300)
    }
}

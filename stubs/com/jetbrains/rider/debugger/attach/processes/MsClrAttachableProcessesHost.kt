// Stand-in for the host IDE (Rider SDK): lists this machine's processes, each with one runtime.
package com.jetbrains.rider.debugger.attach.processes

import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.GenericProcessInfoBase
import com.jetbrains.rider.model.ProcessRuntimeInfo

class MsClrAttachableProcessesHost {
    /**
     * Every process, .NET or not, is listed with one fixed CoreCLR runtime.
     */
    fun calculateLocalProcesses(project: Project): List<GenericProcessInfoBase> =
        ProcessHandle.allProcesses().map { process ->
            val info = process.info()
            val command = info.command().orElse("")
            GenericProcessInfoBase(
                process.pid().toInt(),
                command.substringAfterLast('/').substringAfterLast('\\'),
                info.commandLine().orElse(command),
                listOf(ProcessRuntimeInfo("CoreCLR")))
        }.toList()
}

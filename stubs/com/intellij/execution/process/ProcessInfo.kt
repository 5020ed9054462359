// Stand-in for the host IDE (IntelliJ platform): a local process to attach to.
package com.intellij.execution.process

class ProcessInfo(val pid: Int, val commandLine: String, val executableName: String, val args: String)

// Stand-in for the host IDE (Rider SDK): a local process as the attach dialog lists it.
package com.jetbrains.rider.model

class ProcessRuntimeInfo(val name: String)

class GenericProcessInfoBase(val id: Int, val name: String, val commandLine: String, val runtimes: List<ProcessRuntimeInfo>)

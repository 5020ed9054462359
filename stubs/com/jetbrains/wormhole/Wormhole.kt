// Stand-in for the host IDE's Wormhole, its native window embedder: facts of the system.
package com.jetbrains.wormhole

interface SystemEnvironmentProvider {
    fun isWindows(): Boolean
    fun getOsVersion(): String
    fun getSystemScalingFactor(): Float
}

/*
 * Supplies Wormhole with the operating system check and version from the IDE's SystemInfo, and
 * reports a system scaling factor of 0.
 */
package com.dranoza.software.ncrunch.toolwindows

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.wormhole.SystemEnvironmentProvider

class WindowsEnvironmentProvider: SystemEnvironmentProvider {
    override fun isWindows(): Boolean {
        return SystemInfo.isWindows
    }

    override fun getOsVersion(): String {
        return SystemInfo.OS_VERSION
    }

    override fun getSystemScalingFactor(): Float {
        return 0f
    }
}

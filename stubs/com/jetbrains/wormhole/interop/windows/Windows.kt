// Stand-in for the host IDE's Wormhole: Windows window handles and the platform provider.
package com.jetbrains.wormhole.interop.windows

import com.jetbrains.wormhole.SystemEnvironmentProvider
import com.jetbrains.wormhole.interop.WindowId

data class WindowsWindowId(val pointer: Long) : WindowId

class WindowsPlatformProvider(val environment: SystemEnvironmentProvider)

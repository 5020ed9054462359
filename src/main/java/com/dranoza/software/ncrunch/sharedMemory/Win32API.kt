/*
 * Loads kernel32 lazily on first use of instance, binding functions with JNA's Unicode options.
 */
package com.dranoza.software.ncrunch.sharedMemory

import com.sun.jna.Native
import com.sun.jna.win32.W32APIOptions

object Win32API {
    val instance: Kernel32 by lazy {
        Native.load("kernel32", Kernel32::class.java, W32APIOptions.UNICODE_OPTIONS)
    }
}

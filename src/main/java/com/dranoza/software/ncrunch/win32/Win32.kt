/*
 * Binds the Windows user32 library through JNA and exposes one shared instance.
 */
package com.dranoza.software.ncrunch.win32

import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.win32.W32APIOptions

object Win32 {
    interface User32Ext : User32 {

        companion object {
            /**
             * Loaded once, on first access to the companion object.
             */
            val INSTANCE = Native.load("user32", User32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    val user32 = User32Ext.INSTANCE
}

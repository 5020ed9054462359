/*
 * Turns a component into the native handle of its enclosing window: findWindow climbs to the
 * window, and only a frame is looked up natively by its title, with the pointer returned as a
 * Long.
 */
package com.dranoza.software.ncrunch.win32

import com.sun.jna.Pointer

import java.awt.Component
import java.awt.Frame
import java.awt.Window

import javax.swing.JOptionPane

class Win32PointerHelper {
    companion object {
        fun getMainWindowPointer(componentInWindow: Component?): Long {
            val window = findWindow(componentInWindow)
            // Dialogs and other non-frame windows, and frames with no native window, yield 0 instead.
            return if (window is Frame) {
                // A null title is searched for as an empty string.
                Pointer.nativeValue(Win32.user32.FindWindow(null, window.title ?: "")
                    ?.pointer)
            } else 0L
        }

        // Walks up the parent chain to the enclosing window, falling back to the shared root frame.
        private fun findWindow(c: Component?): Window {
            return c as? Window ?: if (c == null) JOptionPane.getRootFrame() else findWindow(c.parent)
        }
    }
}

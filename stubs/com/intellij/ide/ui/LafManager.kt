// Stand-in for the host IDE (IntelliJ platform): the look-and-feel manager and its listener topic.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.plaf.metal.DefaultMetalTheme
import javax.swing.plaf.metal.MetalLookAndFeel
import javax.swing.plaf.metal.OceanTheme
import java.awt.Color
import java.awt.Window
import javax.swing.plaf.ColorUIResource

/**
 * Unlike the platform, which has its own look and feels, this stub always uses Swing's Metal look
 * and feel, with Ocean for light and a fixed dark Metal palette.
 */
class LafManager private constructor() {
    /** Switches between the light and the dark theme and tells the application's listeners. */
    fun setDark(dark: Boolean) {
        MetalLookAndFeel.setCurrentTheme(if (dark) DarkTheme() else OceanTheme())
        UIManager.setLookAndFeel(MetalLookAndFeel())
        Window.getWindows().forEach { SwingUtilities.updateComponentTreeUI(it) }
        ApplicationManager.getApplication().messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged(this)
    }

    private class DarkTheme : DefaultMetalTheme() {
        override fun getName() = "Dark"
        override fun getPrimary1() = ColorUIResource(Color(0x8C, 0x8C, 0x8C))
        override fun getPrimary2() = ColorUIResource(Color(0x4B, 0x6E, 0xAF))
        override fun getPrimary3() = ColorUIResource(Color(0x3C, 0x3F, 0x41))
        override fun getSecondary1() = ColorUIResource(Color(0x5E, 0x60, 0x60))
        override fun getSecondary2() = ColorUIResource(Color(0x45, 0x49, 0x4A))
        override fun getSecondary3() = ColorUIResource(Color(0x2B, 0x2B, 0x2B))
        override fun getBlack() = ColorUIResource(Color(0xBB, 0xBB, 0xBB))
        override fun getWhite() = ColorUIResource(Color(0x31, 0x33, 0x35))
    }

    companion object {
        private val instance = LafManager()

        @JvmStatic
        fun getInstance(): LafManager = instance
    }
}

interface LafManagerListener {
    fun lookAndFeelChanged(source: LafManager)

    companion object {
        @JvmField val TOPIC = Topic(LafManagerListener::class.java)
    }
}

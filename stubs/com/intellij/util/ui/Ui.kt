// Stand-in for the host IDE (IntelliJ platform): UI helpers, insets, borders and scaled values.
package com.intellij.util.ui

import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.scale.JBUIScale
import java.awt.Image
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.border.Border

class JBImageIcon(image: Image) : ImageIcon(image)

object JBUI {
    @JvmStatic
    fun scale(value: Int): Int = JBUIScale.scale(value)

    @JvmStatic
    fun insets(all: Int) = Insets(all, all, all, all)

    @JvmStatic
    fun emptyInsets() = Insets(0, 0, 0, 0)

    object CurrentTheme {
        object StatusBar {
            object Widget {
                @JvmStatic
                fun iconBorder(): Border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
            }
        }
    }
}

abstract class JBValue {
    abstract fun get(): Int

    class Float(private val value: kotlin.Float) : JBValue() {
        override fun get(): Int = JBUIScale.scale(Math.round(value))
    }
}

/** Follows a component and tells where a popup of type T belongs. */
abstract class PositionTracker<T>(val component: JComponent?) {
    abstract fun recalculateLocation(balloon: T): RelativePoint
}

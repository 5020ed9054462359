// Stand-in for the host IDE (IntelliJ platform): theme-aware colours.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(rgb: Int) : Color(rgb) {
    companion object {
        @JvmField val PanelBackground: Color = UIManager.getColor("Panel.background") ?: Color.LIGHT_GRAY

        @JvmStatic
        fun border(): Color = UIManager.getColor("Separator.foreground") ?: Color.GRAY
    }
}

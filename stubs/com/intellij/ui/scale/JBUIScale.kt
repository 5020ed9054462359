// Stand-in for the host IDE (IntelliJ platform): UI scaling; the stand-in's user scale is 1.
package com.intellij.ui.scale

import java.awt.GraphicsConfiguration

object JBUIScale {
    @JvmStatic
    fun pixScale(graphicsConfiguration: GraphicsConfiguration?): Double =
        graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0

    @JvmStatic
    fun scale(value: Int): Int = value
}

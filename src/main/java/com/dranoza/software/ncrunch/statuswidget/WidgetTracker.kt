/*
 * Positions a balloon relative to a widget. Horizontally it sits a scaled 125 pixels left of the
 * widget's right edge, and vertically a scaled 65 pixels above the tracker's component, converted
 * into the widget's coordinates.
 */
package com.dranoza.software.ncrunch.statuswidget

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.PositionTracker
import javax.swing.JComponent
import javax.swing.SwingUtilities
import java.awt.Point

/**
 * Both are scaled through JBUIScale below. xOffset shifts the horizontal position and yOffset the
 * vertical one.
 */
private const val yOffset = 65
private const val xOffset = 125

class WidgetTracker(private val widgetComponent: JComponent?) : PositionTracker<Balloon>(widgetComponent) {
    /**
     * Requires a non-null widgetComponent because of the !! dereference. At scale 1, with the
     * component being the widget itself and the widget 300 pixels wide, x is 175 and y is -65.
     */
    override fun recalculateLocation(balloon: Balloon): RelativePoint {
        return RelativePoint(
            widgetComponent!!,
            Point(
                widgetComponent.width - JBUIScale.scale(xOffset),
                SwingUtilities.convertPoint(component, 0, -JBUIScale.scale(yOffset), widgetComponent).y
            )
        )
    }
}

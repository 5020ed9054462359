// Stand-in for the host IDE (IntelliJ platform): balloons, shown as a titled popup at the point
// their tracker gives.
package com.intellij.openapi.ui.popup

import com.intellij.util.ui.PositionTracker
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Insets
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Popup
import javax.swing.PopupFactory

class LightweightWindowEvent

interface JBPopupListener {
    fun beforeShown(event: LightweightWindowEvent) {}
    fun onClosed(event: LightweightWindowEvent) {}
}

class Balloon internal constructor(private val content: JComponent, private val builder: BalloonBuilder) {
    enum class Position { atLeft }

    private val listeners = CopyOnWriteArrayList<JBPopupListener>()
    private var popup: Popup? = null

    /** The balloon's panel: its title above its content. */
    val component = JPanel(BorderLayout()).apply {
        background = builder.fillColor
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(builder.borderColor ?: Color.GRAY),
            builder.borderInsets.let { BorderFactory.createEmptyBorder(it.top, it.left, it.bottom, it.right) })
        builder.title?.let { add(JLabel(it), BorderLayout.NORTH) }
        add(content, BorderLayout.CENTER)
    }

    fun addListener(listener: JBPopupListener) {
        listeners.add(listener)
    }

    /**
     * The position is ignored and the popup's corner goes at the tracker's point, whereas IntelliJ
     * places the balloon on the given side with its pointer aimed there.
     */
    fun show(tracker: PositionTracker<Balloon>, position: Position) {
        listeners.forEach { it.beforeShown(LightweightWindowEvent()) }
        val point = tracker.recalculateLocation(this).screenPoint
        popup = PopupFactory.getSharedInstance().getPopup(tracker.component, component, point.x, point.y).also { it.show() }
    }

    fun hide() {
        val shown = popup ?: return
        popup = null
        shown.hide()
        listeners.forEach { it.onClosed(LightweightWindowEvent()) }
    }
}

class BalloonBuilder internal constructor(private val content: JComponent) {
    internal var fillColor: Color? = null
    internal var borderColor: Color? = null
    internal var borderInsets = Insets(0, 0, 0, 0)
    internal var title: String? = null

    fun setFillColor(color: Color) = apply { fillColor = color }
    fun setBorderColor(color: Color) = apply { borderColor = color }
    /**
     * These setters ignore their argument, whereas IntelliJ's balloons honour them: they hide on
     * action, click, key or frame resize, animate, draw a callout and round corners as set.
     */
    fun setHideOnAction(hide: Boolean) = this
    fun setAnimationCycle(time: Int) = this
    fun setShowCallout(show: Boolean) = this
    fun setHideOnClickOutside(hide: Boolean) = this
    fun setHideOnKeyOutside(hide: Boolean) = this
    fun setHideOnFrameResize(hide: Boolean) = this
    fun setBorderInsets(insets: Insets) = apply { borderInsets = insets }
    fun setCornerRadius(radius: Int) = this
    fun setTitle(text: String) = apply { title = text }
    fun createBalloon() = Balloon(content, this)
}

class JBPopupFactory private constructor() {
    fun createBalloonBuilder(content: JComponent) = BalloonBuilder(content)

    companion object {
        private val instance = JBPopupFactory()

        @JvmStatic
        fun getInstance(): JBPopupFactory = instance
    }
}

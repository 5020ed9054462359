/*
 * Shows an image-based status icon in the status bar and a corner balloon, both driven by signals
 * on the NCrunch Rider model. On install, the widget reports its square icon size to the model,
 * asks it to bind the status icon, and then waits for memory map ids. Each id opens a
 * MemoryMapImageReceiver whose images are stored in the image field and drawn by paintComponent.
 * Hovering fires show and hide requests for a status window, and a left click opens the crunchMenu
 * action group. showCornerPopup rebuilds the shared balloonContent panel and passes it to
 * showStatusBalloon, while hideCornerPopup and dispose hide the balloon.
 */
package com.dranoza.software.ncrunch.statuswidget

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.update.Activatable
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.ComponentScalingMonitor
import com.dranoza.software.ncrunch.ErrorService
import com.dranoza.software.ncrunch.editor.EditorIntegrationService
import com.dranoza.software.ncrunch.editor.MemoryMapImageReceiver
import com.dranoza.software.ncrunch.model.CornerPopup
import com.dranoza.software.ncrunch.model.NCrunchForRiderModel
import com.dranoza.software.ncrunch.model.WindowLocation
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.util.UUID

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTextPane
import javax.swing.SwingUtilities

/**
 * getPresentation returns null and getComponent returns this panel, so all drawing of the icon
 * happens in paintComponent.
 */
class NCrunchStatusBarWidget : JPanel(), CustomStatusBarWidget, Activatable {
    /**
     * Last size sent through sendStatusIconHeight; compared against smallestIconSize and incoming
     * image heights to spot when a new size must be reported.
     */
    var iconSizeTransmitted: Int = 0

    private var image: BufferedImage? = null
    private var balloon: Balloon? = null
    private val balloonContent = JPanel()
    private var statusIconReceiver: MemoryMapImageReceiver? = null
    /**
     * Volatile because dispose sets it while model and receiver callbacks read it, and those
     * callbacks can run away from the Swing thread.
     */
    @Volatile private var disposed = false

    /**
     * No background colour is reported and the panel is non-opaque, so nothing is filled in behind
     * the icon.
     */
    override fun getBackground(): Color? {
        return null
    }

    init {
        this.border = JBUI.CurrentTheme.StatusBar.Widget.iconBorder()
        isFocusable = false
        isOpaque = false
        updateUI()
    }

    /**
     * Side of the largest square that fits, e.g. a 22x18 widget gives 18; this is the size
     * requested from the model, and it is 0 before layout.
     */
    val smallestIconSize get() = if (this.width < this.height) this.width else this.height

    override fun install(statusBar: StatusBar) {
        // Without a project there is no model to talk to, so nothing is wired up.
        val project = statusBar.project ?: return
        val nCrunchForRiderModel = project.solution.nCrunchForRiderModel
        val sharedMemoryDispatcher = project.service<EditorIntegrationService>().sharedMemoryDispatcher

        this.addMouseListener(object : MouseAdapter() {
            var currentPopupMenu:JPopupMenu? = null
            override fun mouseEntered(e: MouseEvent?) {
                if (e == null) return
                if (currentPopupMenu?.isVisible == true) return
                // Offsets are the negated height and width, e.g. a 22x18 widget sends
                // WindowLocation(-18, -22); no request is made while the NCrunch menu is open.
                nCrunchForRiderModel.requestStatusIconWindow.fire(WindowLocation(-1 * e.component.height, -1 * e.component.width))
            }

            override fun mouseExited(e: MouseEvent?) {
                nCrunchForRiderModel.hideStatusIconWindow.fire()
            }

            override fun mouseClicked(e: MouseEvent?) {
                if (e == null) return
                if (e.button != MouseEvent.BUTTON1) return   // Only main button clicked

                val actionManager = ActionManager.getInstance()

                // A fresh popup is built on every click and kept in currentPopupMenu so that
                // hovering does not open the status window over it.
                val ncrunchMenu = actionManager.getAction("crunchMenu") as ActionGroup
                val menu = actionManager.createActionPopupMenu("StatusBarPlace", ncrunchMenu)
                menu.setTargetComponent(this@NCrunchStatusBarWidget)
                val popupMenu = menu.component
                currentPopupMenu = popupMenu

                // Quirky logic to spawn the menu upwards without hitting the top of the window.
                popupMenu.show(e.component, -99999, -99999)
                popupMenu.isVisible = false
                // The off-screen show forces layout so width and height are known; offsetting by
                // the full size puts the menu's bottom-right corner at the widget's top-left.
                val newMenuX = - popupMenu.width
                val newMenuY = - popupMenu.height
                popupMenu.show(e.component, newMenuX, newMenuY)
            }
        })

        // Repaints on a scaling change, since paintComponent divides by the current pixel scale.
        project.getService(ComponentScalingMonitor::class.java).addComponentToCheck(this, "NCrunchStatusBarWidget") {
            repaint()
        }

        this.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                // Every resize reports the new square size so images can come back at the matching
                // height.
                iconSizeTransmitted = smallestIconSize
                nCrunchForRiderModel.sendStatusIconHeight.fire(iconSizeTransmitted)
            }
        })

        // Sent before bindingStatusIcon fires, so a size is already reported when binding is
        // requested.
        iconSizeTransmitted = smallestIconSize
        nCrunchForRiderModel.sendStatusIconHeight.fire(iconSizeTransmitted)

        nCrunchForRiderModel.bindingStatusIcon.fire()

        // Tied to the project lifetime rather than the widget's, which is why each callback checks
        // disposed first.
        nCrunchForRiderModel.openStatusIconMemoryMap.advise(project.lifetime) { memoryMapId: UUID ->
            if (disposed) return@advise
            // Only one receiver feeds the image at a time; the previous one is closed before the
            // new map is opened.
            statusIconReceiver?.close()

            val receiver = MemoryMapImageReceiver("status-icon-$memoryMapId", 20000)

            receiver.listenForNewImages({ newImage, _, _, _, _ ->
                if (disposed) return@listenForNewImages
                // Re-reports when the widget resized since the last report or the image height
                // differs, e.g. a 16-pixel image while 18 was sent; that image is still shown.
                if (iconSizeTransmitted != smallestIconSize || newImage.height != iconSizeTransmitted) {
                    // There's a size mis-match waiting to happen.
                    iconSizeTransmitted = smallestIconSize
                    nCrunchForRiderModel.sendStatusIconHeight.fire(iconSizeTransmitted)
                }

                image = newImage
                repaint()
            }, {}, sharedMemoryDispatcher)

            statusIconReceiver = receiver
            // The stored image is not cleared, so the previous icon stays visible until the new
            // receiver delivers.
            repaint()
        }

        nCrunchForRiderModel.showCornerPopup.advise(project.lifetime) { cornerPopup: CornerPopup ->
            SwingUtilities.invokeLater {
                ErrorService.doWithErrorHandling(project) {
                    balloonContent.layout = BoxLayout(balloonContent, BoxLayout.Y_AXIS)
                    // balloonContent is reused for every popup, so old children are removed first.
                    balloonContent.removeAll()

                    val contentPanel = JPanel(FlowLayout(FlowLayout.CENTER))
                    // Width is capped at the popup width while height is left effectively
                    // unbounded so the text can wrap downwards.
                    contentPanel.maximumSize = Dimension(cornerPopup.width, Short.MAX_VALUE.toInt())

                    contentPanel.add(createLabel(cornerPopup.content, cornerPopup.width))

                    balloonContent.add(contentPanel)
                    balloonContent.preferredSize = Dimension(cornerPopup.width, cornerPopup.height)

                    cornerPopup.labels.forEachIndexed { index, label ->
                        if (index > 0) balloonContent.add(Box.createRigidArea(Dimension(0, 2)))
                        val panel = JPanel(FlowLayout(FlowLayout.CENTER))

                        if (label.isLink) {
                            // Link labels are underlined HTML; a click sends the label's
                            // globalIdentifier back through cornerPopupCallBack.
                            val link = JLabel("<html><u>${label.text}</u></html>")
                            link.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

                            link.addMouseListener(object : MouseAdapter() {
                                override fun mouseClicked(e: MouseEvent?) {
                                    nCrunchForRiderModel.cornerPopupCallBack.fire(label.globalIdentifier)
                                }

                                override fun mouseEntered(e: MouseEvent?) {
                                    link.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                                }

                                override fun mouseExited(e: MouseEvent?) {
                                    link.cursor = Cursor.getDefaultCursor()
                                }
                            })

                            panel.add(link)
                            balloonContent.add(panel)
                        }
                        else {
                            panel.add(createLabel(label.text, cornerPopup.width))
                            balloonContent.add(panel)
                        }
                    }

                    showStatusBalloon(balloonContent, this)
                }
            }
        }

        nCrunchForRiderModel.hideCornerPopup.advise(project.lifetime) {
            SwingUtilities.invokeLater {
                ErrorService.doWithErrorHandling(project) {
                    val logger = Logger.getInstance(NCrunchStatusBarWidget::class.java)
                    logger.info("NCrunch corner workflow closing")
                    balloon?.hide()
                }
            }
        }
    }

    /**
     * Builds a read-only, transparent HTML pane whose CSS uses this widget's font family and size
     * while the pane itself is given the default label font.
     */
    private fun createLabel(text: String, width: Int): JTextPane {
        val textLabel = JTextPane()
        textLabel.contentType = "text/html"
        textLabel.text =
            "<html><body style='text-align: center; font-family: ${font.family}; font-size: ${font.size};'>$text</body></html>"
        textLabel.font = JLabel().font
        textLabel.isEditable = false
        textLabel.isOpaque = false
        textLabel.margin = JBUI.emptyInsets()

        // Adjust the preferred size of the textLabel to accommodate the text
        val fm = textLabel.getFontMetrics(textLabel.font)
        // Estimates lines as text width over usable width (width minus margins and 20), plus one;
        // e.g. 500 px of text at width 200 gives 500/180 = 2, plus 1 = 3 lines.
        val lines = fm.stringWidth(text) / (width - textLabel.margin.left - textLabel.margin.right - 20) + 1
        textLabel.preferredSize = Dimension(width, lines * fm.height)
        return textLabel
    }

    private fun showStatusBalloon(balloonContent: JPanel, cornerSpinner: NCrunchStatusBarWidget) {
        val logger = Logger.getInstance(NCrunchStatusBarWidget::class.java)
        logger.info("NCrunch corner workflow showing")
        // At most one balloon is kept; any previous one is hidden before the new one takes the
        // balloon field.
        balloon?.hide()

        // Stays up until hideCornerPopup or dispose: clicks, keys, actions and frame resizes do
        // not close it, and it appears without animation.
        val newBalloon = JBPopupFactory.getInstance()
            .createBalloonBuilder(balloonContent)
            .setFillColor(JBColor.PanelBackground)
            .setBorderColor(JBColor.border())
            .setHideOnAction(false)
            .setAnimationCycle(0)
            .setShowCallout(false)
            .setHideOnClickOutside(false)
            .setHideOnKeyOutside(false)
            .setHideOnFrameResize(false)
            .setBorderInsets(JBUI.insets(5))
            .setCornerRadius(JBUI.scale(7))
            .setTitle("NCrunch")
            .createBalloon()

        newBalloon.addListener(object : JBPopupListener {
            override fun onClosed(event: LightweightWindowEvent) {
                val logger = Logger.getInstance(NCrunchStatusBarWidget::class.java)
                logger.info("NCrunch corner workflow closed")
            }
        })

        // Anchored to this widget through WidgetTracker and placed to its left.
        newBalloon.show(WidgetTracker(cornerSpinner), Balloon.Position.atLeft)
        this.balloon = newBalloon
    }

    override fun dispose() {
        // Set first so queued model callbacks return early instead of opening receivers or storing
        // images.
        disposed = true
        balloon?.hide()
        statusIconReceiver?.close()
        statusIconReceiver = null
    }

    override fun getPresentation(): StatusBarWidget.WidgetPresentation? {
        return null
    }

    override fun ID(): String {
        return WIDGET_ID
    }

    override fun getComponent(): JComponent {
        return this
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)

        if (this.image == null) return

        val graphics = g.create() as? Graphics2D
        graphics?.let {
            // Scaling by 1/pixScale draws the image at device pixels, e.g. at scale 2 a 36-pixel
            // image covers 18 logical pixels.
            val scaleFactor = JBUIScale.pixScale(graphicsConfiguration)
            val reverseScalingFactor = 1 / scaleFactor
            it.scale(reverseScalingFactor, reverseScalingFactor)
        }
        graphics?.drawImage(image!!, 0, 0, null)
        graphics?.dispose()
    }

    companion object {
        /**
         * The factory returns the same id, so both report one identifier.
         */
        const val WIDGET_ID = "NCrunchStatusBarWidget"
    }
}

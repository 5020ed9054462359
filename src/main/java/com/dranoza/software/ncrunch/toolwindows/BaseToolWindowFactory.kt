/*
 * Builds IDE tool windows that host a native window inside a Swing panel through a Wormhole
 * component. Each tool window gets a WormholeWindow that shows an animated loading label and
 * announces its name through toolWindowOpened. When bindToolWindow later delivers a native handle
 * for that name, the label is swapped for the Wormhole and the handle is embedded. Focus changes
 * are relayed both ways through the solution model, and resize and scaling callbacks keep the
 * Wormhole filling the panel. A tool window manager listener re-embeds the handle when the window
 * moves between docked and floating or windowed types.
 */
package com.dranoza.software.ncrunch.toolwindows

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rider.projectView.solution
import com.jetbrains.wormhole.awt.Wormhole
import com.jetbrains.wormhole.events.WormholeEvent
import com.jetbrains.wormhole.events.WormholeEventArgument
import com.jetbrains.wormhole.interop.WindowId
import com.jetbrains.wormhole.interop.windows.WindowsPlatformProvider
import com.jetbrains.wormhole.interop.windows.WindowsWindowId
import com.dranoza.software.ncrunch.ComponentScalingMonitor
import com.dranoza.software.ncrunch.model.ToolWindowFocus
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer

@Suppress("UnstableApiUsage")
open class BaseToolWindowFactory(private val windowName: String) : ToolWindowFactory, DumbAware {
    /**
     * Type recorded at the last re-embed. It is null until the first re-embed, and after that any
     * different type also forces a re-embed.
     */
    private var previousToolWindowType: ToolWindowType? = null;
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val wormholePanel: WormholeWindow = WormholeWindow(project, windowName)

        val contentFactory: ContentFactory = ContentFactory.getInstance()
        val content: Content = contentFactory.createContent(wormholePanel, "", true)
        toolWindow.contentManager.addContent(content)
        // Re-embeds when floating-ness (FLOATING or WINDOWED) disagrees with the panel's flag, or
        // when the type differs from the last re-embedded one. Docked to FLOATING with the flag
        // false sets the flag and re-embeds. FLOATING to WINDOWED keeps the flag true but still
        // re-embeds because the type changed.
        project.messageBus.connect().subscribe(
            ToolWindowManagerListener.TOPIC,
            ToolWindowStateChangeListener(toolWindow, wormholePanel)
            { wormhole, changed, visible, type ->
                if ((
                        type == ToolWindowType.FLOATING || type == ToolWindowType.WINDOWED
                        ) != wormhole.isToolWindowPanelFloating || previousToolWindowType != null && previousToolWindowType != type
                ) {
                    wormhole.isToolWindowPanelFloating =
                        type == ToolWindowType.FLOATING || type == ToolWindowType.WINDOWED;
                    releaseAndEmbedToolWindow(wormhole);
                    previousToolWindowType = type;
                }

                // Hiding a floating or windowed tool window clears the flag. Showing it again as
                // floating then mismatches the flag and triggers another re-embed.
                if (!visible && (type == ToolWindowType.FLOATING || type == ToolWindowType.WINDOWED)) {
                    wormhole.isToolWindowPanelFloating = false;
                }
            }
        )
    }

    /**
     * Runs later on the Swing event thread. It releases the Wormhole and re-embeds the stored
     * handle only if embedding is allowed, and does nothing while no handle has been bound yet.
     */
    private fun releaseAndEmbedToolWindow(wormholeWindow: WormholeWindow) {
        SwingUtilities.invokeLater {
            wormholeWindow.winformsToolwindowHandle?.let { handle ->
                wormholeWindow.wormhole.release()
                if (wormholeWindow.wormhole.canEmbedWindow(handle)) {
                    wormholeWindow.wormhole.embed(handle)
                }
            }
        }
    }

    /**
     * Owns one Wormhole and the native handle embedded in it. It stays a BorderLayout panel with
     * the loading label until a bindToolWindow event names this window.
     */
    class WormholeWindow(project: Project, windowName: String) : JPanel(BorderLayout()) {
        private val loadingLabel: JLabel = JLabel("NCrunch is loading")

        val wormhole: Wormhole = createWormholeComponent()
        /**
         * Null until bindToolWindow matches windowName. Read again by releaseAndEmbedToolWindow
         * after type changes.
         */
        var winformsToolwindowHandle: WindowsWindowId? = null
        val hostPanelFocussedSignal: Signal<Boolean> = Signal<Boolean>()
        /**
         * Written by the factory's state listener and sent along with focus-loss events.
         */
        var isToolWindowPanelFloating: Boolean = false

        /**
         * Pointer of the IDE window that contains this panel, filled when the Wormhole attaches to
         * the root. Focus-loss events sent before then carry 0.
         */
        private val ideWindowHandle: Property<Long> = Property(0L)

        private val focusListener = object : FocusListener {
            override fun focusLost(e: FocusEvent?) {
                hostPanelFocussedSignal.fire(false);
            }

            override fun focusGained(e: FocusEvent) {
                hostPanelFocussedSignal.fire(true);
            }
        }

        init {
            // Made focusable so that requestFocus from the focus relays can land on this panel.
            setFocusable(true);
            addFocusListener(focusListener);

            // The registered callback re-fits the Wormhole to the panel's current size.
            val componentScalingMonitor = project.getService(ComponentScalingMonitor::class.java)
            componentScalingMonitor.addComponentToCheck(this, windowName, {
                setWormholeSize()
            })

            // Gaining focus requests Swing focus for this panel. Losing it reports the name, IDE
            // handle and floating flag to the model, so the isFocused value sent is always false.
            hostPanelFocussedSignal.advise(project.lifetime) { isFocused: Boolean ->
                if (isFocused) {
                    requestFocus();
                } else {
                    project
                        .solution
                        .nCrunchForRiderModel
                        .toolWindowFocusChangeFromRider.fire(
                            ToolWindowFocus(
                                windowName,
                                isFocused,
                                ideWindowHandle.value,
                                isToolWindowPanelFloating
                            )
                        )
                }
            }

            // Focus requests arriving from the model for this window's name move Swing focus here.
            // Requests for any other name are ignored.
            project.solution.nCrunchForRiderModel.toolWindowFocussedFromNCrunch.advise(project.lifetime) { toolWindowFocus ->
                if (toolWindowFocus == windowName) {
                    requestFocus();
                }
            }

            loadingLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10))
            add(loadingLabel, BorderLayout.NORTH)
            // Ticks once per second. The counter goes 0 to 1, 1 to 2, 2 to 3, 3 to 4, then 4 back
            // to 1, so the label shows one to four dots in a cycle.
            val loadingAnimationTimer = Timer(1000, object : ActionListener {
                private var counter = 0
                override fun actionPerformed(e: ActionEvent) {
                    SwingUtilities.invokeLater {
                        counter = (counter % 4) + 1
                        loadingLabel.setText("NCrunch is loading" + ".".repeat(counter))
                    }
                }
            })
            loadingAnimationTimer.start()

            project.solution.nCrunchForRiderModel.apply {
                // Bindings for other windows are skipped. The matching one stops the animation and
                // embeds its pointer as a native handle.
                bindToolWindow.advise(project.lifetime) {
                    if (it.windowName != windowName) {
                        return@advise
                    }
                    loadingAnimationTimer.stop()
                    addAndEmbedWormhole(WindowsWindowId(it.pointer))
                }

                // Fired after bindToolWindow is advised, so a binding sent in reply to this
                // announcement finds its handler already registered.
                toolWindowOpened.fire(windowName)
            }

            addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent?) {
                    setWormholeSize();
                }
            })
        }

        /**
         * On attachment to the root, takes the closest window id from the root pane's parent and
         * stores its pointer. Ids that are not Windows ids leave ideWindowHandle unchanged.
         */
        private fun createWormholeComponent(): Wormhole {
            return Wormhole(WindowsPlatformProvider(WindowsEnvironmentProvider())).apply {
                addEventListener(WormholeEvent.attachedToRoot) { _: WormholeEventArgument.WindowId ->
                    val rootPane: Component = this@WormholeWindow.rootPane.parent
                    val closestWindowHandle: WindowId = calculateClosestWindowsId(rootPane)
                    if (closestWindowHandle is WindowsWindowId) {
                        ideWindowHandle.value = closestWindowHandle.pointer;
                    }
                }
            }
        }

        /**
         * Drops the label and switches to a null layout, so the Wormhole's bounds come only from
         * setWormholeSize. It then records the handle and embeds it.
         */
        private fun addAndEmbedWormhole(windowHandleOfToolWindow: WindowsWindowId) {
            removeAll()
            setLayout(null)
            setWormholeSize()
            add(wormhole)
            winformsToolwindowHandle = windowHandleOfToolWindow
            wormhole.embed(winformsToolwindowHandle!!)
        }

        /**
         * Sets the Wormhole's bounds from the panel's origin; an 800 by 400 panel gives bounds 0,
         * 0, 800, 400.
         */
        private fun setWormholeSize() {
            val width = getWidth()
            val height = getHeight()

            wormhole.setBounds(0, 0, width, height)
        }
    }
}

/*
 * Watches Swing components for changes of screen device, pixel scale or size, and reports each
 * real change to the solution model and to a caller-supplied callback. addComponentToCheck
 * attaches a graphicsConfiguration property listener and a resize listener, records a baseline in
 * a ComponentEntry, and fires an initial scaling event when a configuration is already known. Both
 * listeners funnel into handleComponentStateChanged, which compares the current state with the
 * stored entry and calls applyNewScaling only on a difference. The entries list is the state
 * shared by registration, listener callbacks and dispose, which detaches the listeners and clears
 * it.
 */
package com.dranoza.software.ncrunch

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.scale.JBUIScale
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.model.ToolWindowScalingChanged
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import java.awt.Component
import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import java.beans.PropertyChangeListener

@Service(Service.Level.PROJECT)
class ComponentScalingMonitor(private val project: Project) : Disposable {
    private val logger = Logger.getInstance(ComponentScalingMonitor::class.java)

    /**
     * One record per watched component, holding the last device, scale and size used to suppress
     * repeat notifications and the exact listener instances that dispose must remove.
     */
    private data class ComponentEntry(
        val component: Component,
        val windowName: String,
        val postScalingChange: () -> Unit,
        var lastDevice: GraphicsDevice? = null,
        var lastScale: Double = Double.NaN,
        var lastWidth: Int = -1,
        var lastHeight: Int = -1,
        val graphicsConfigurationListener: PropertyChangeListener,
        val sizeListener: ComponentListener
    )

    /**
     * Entries are found by component identity with firstOrNull, so each event updates at most one
     * entry.
     */
    private val entries = mutableListOf<ComponentEntry>()

    fun addComponentToCheck(componentToMonitor: Component, windowName: String, postScalingChange: () -> Unit) {
        val graphicsConfigurationListener = PropertyChangeListener { evt ->
            if (evt.propertyName != "graphicsConfiguration") return@PropertyChangeListener
            handleComponentStateChanged(componentToMonitor, windowName, postScalingChange)
        }

        val sizeListener: ComponentListener = object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) {
                handleComponentStateChanged(componentToMonitor, windowName, postScalingChange)
            }
        }

        componentToMonitor.addPropertyChangeListener("graphicsConfiguration", graphicsConfigurationListener)
        componentToMonitor.addComponentListener(sizeListener)

        // The baseline is read after the listeners are attached, and the configuration is null
        // while the component is not yet shown, so the scale then stays NaN.
        val initialGraphicsConfiguration = componentToMonitor.graphicsConfiguration
        val initialScale = initialGraphicsConfiguration?.let { JBUIScale.pixScale(it) } ?: Double.NaN
        val initialDevice = initialGraphicsConfiguration?.device
        val initialWidth = componentToMonitor.width
        val initialHeight = componentToMonitor.height

        val entry = ComponentEntry(
            component = componentToMonitor,
            windowName = windowName,
            postScalingChange = postScalingChange,
            lastDevice = initialDevice,
            lastScale = initialScale,
            lastWidth = initialWidth,
            lastHeight = initialHeight,
            graphicsConfigurationListener = graphicsConfigurationListener,
            sizeListener = sizeListener
        )
        entries.add(entry)

        // Apply initial scaling event which updates content
        if (initialGraphicsConfiguration != null && !initialScale.isNaN()) {
            applyNewScaling(windowName, initialGraphicsConfiguration, componentToMonitor, postScalingChange)
            logger.info("NCrunch tool window ($windowName) initial scaling applied: $initialScale on ${initialDevice?.iDstring} with size ${initialWidth}x${initialHeight}")
        }
    }

    override fun dispose() {
        // Each removal is wrapped in runCatching so that one failure does not stop the remaining
        // listeners from being detached.
        entries.forEach { entry ->
            runCatching { entry.component.removePropertyChangeListener("graphicsConfiguration", entry.graphicsConfigurationListener) }
            runCatching { entry.component.removeComponentListener(entry.sizeListener) }
        }
        entries.clear()
    }

    private fun handleComponentStateChanged(
        component: Component,
        windowName: String,
        postScalingChange: () -> Unit
    ) {
        // Events arriving after dispose find no entry and are ignored.
        val entry = entries.firstOrNull { it.component === component } ?: return

        val graphicsConfiguration = component.graphicsConfiguration ?: return
        val currentDevice = graphicsConfiguration.device
        val currentScale = JBUIScale.pixScale(graphicsConfiguration)
        val currentWidth = component.width
        val currentHeight = component.height

        // Devices are compared by reference, not by id string.
        val deviceChanged = entry.lastDevice !== currentDevice
        val scaleChanged = currentScale != entry.lastScale
        val widthChanged = currentWidth != entry.lastWidth
        val heightChanged = currentHeight != entry.lastHeight

        // Example: at scale 2.0 on the same device, a resize from 800x600 to 820x600 sets only
        // widthChanged, so it fires and takes the size branch of the log.
        if (!deviceChanged && !scaleChanged && !widthChanged && !heightChanged) return

        // The baseline is stored before the callback runs, so a resize that the callback itself
        // triggers with the same values is ignored.
        entry.lastDevice = currentDevice
        entry.lastScale = currentScale
        entry.lastWidth = currentWidth
        entry.lastHeight = currentHeight

        applyNewScaling(windowName, graphicsConfiguration, component, postScalingChange)

        // Only one message is logged, chosen by priority: device plus scale, then device, then
        // scale, then size.
        when {
            deviceChanged && scaleChanged -> logger.info("NCrunch tool window ($windowName) moved to ${currentDevice?.iDstring} and scaling changed to $currentScale; size ${currentWidth}x${currentHeight}")
            deviceChanged -> logger.info("NCrunch tool window ($windowName) moved to ${currentDevice?.iDstring} (scale $currentScale, size ${currentWidth}x${currentHeight})")
            scaleChanged -> logger.info("NCrunch tool window ($windowName) scaling changed to $currentScale; size ${currentWidth}x${currentHeight}")
            widthChanged || heightChanged -> logger.info("NCrunch tool window ($windowName) size changed to ${currentWidth}x${currentHeight} (scale $currentScale on ${currentDevice?.iDstring})")
        }
    }

    private fun applyNewScaling(
        windowName: String,
        graphicsConfiguration: GraphicsConfiguration,
        component: Component,
        postScalingChange: () -> Unit
    ) {
        // The scale is recomputed here, and the width and height are read fresh, so the initial
        // call and later calls report the same way.
        val scale = JBUIScale.pixScale(graphicsConfiguration)
        project.solution.nCrunchForRiderModel.scalingChangedForToolWindow.fire(
            ToolWindowScalingChanged(windowName, scale, component.width, component.height)
        )
        // The callback runs only after the model event has been fired.
        postScalingChange()
    }
}

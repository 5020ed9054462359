// Stand-in for the host IDE's Wormhole, its native window embedder, as a plain Swing component:
// it shows the handle of the window it has embedded, and gives each top-level window an id.
package com.jetbrains.wormhole.awt

import com.jetbrains.wormhole.events.WormholeEvent
import com.jetbrains.wormhole.events.WormholeEventArgument
import com.jetbrains.wormhole.interop.WindowId
import com.jetbrains.wormhole.interop.windows.WindowsPlatformProvider
import com.jetbrains.wormhole.interop.windows.WindowsWindowId
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Window
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JComponent
import javax.swing.SwingUtilities

class Wormhole(private val platformProvider: WindowsPlatformProvider) : JComponent() {
    private val listeners = CopyOnWriteArrayList<Pair<WormholeEvent<*>, (Any) -> Unit>>()

    /** A bound property: each embed and release fires a property change. */
    var embeddedWindow: WindowId? = null
        private set(value) {
            val old = field
            field = value
            firePropertyChange("embeddedWindow", old, value)
            repaint()
        }

    @Suppress("UNCHECKED_CAST")
    fun <T> addEventListener(event: WormholeEvent<T>, handler: (T) -> Unit) {
        listeners.add(event to handler as (Any) -> Unit)
    }

    /**
     * Ids here are counters kept per top-level window, not native handles: the first window gets
     * 0x10010, the next 0x10020, and a component without a window gets 0, which canEmbedWindow
     * refuses.
     */
    fun calculateClosestWindowsId(component: Component): WindowId {
        val window = component as? Window ?: SwingUtilities.getWindowAncestor(component)
        return WindowsWindowId(window?.let { synchronized(windowIds) { windowIds.getOrPut(it) { nextId.getAndAdd(0x10) } } } ?: 0L)
    }

    fun canEmbedWindow(id: WindowId): Boolean = id is WindowsWindowId && id.pointer != 0L

    fun embed(id: WindowId) {
        embeddedWindow = id
    }

    fun release() {
        embeddedWindow = null
    }

    override fun addNotify() {
        super.addNotify()
        val argument = WormholeEventArgument.WindowId()
        listeners.filter { it.first == WormholeEvent.attachedToRoot }.forEach { it.second(argument) }
    }

    override fun paintComponent(g: Graphics) {
        val id = embeddedWindow as? WindowsWindowId ?: return
        g.color = Color(0x30, 0x50, 0x80)
        g.fillRect(0, 0, width, height)
        g.color = Color.WHITE
        g.drawString("Embedded window 0x${id.pointer.toString(16)}", 10, 20)
    }

    private companion object {
        val windowIds = WeakHashMap<Window, Long>()
        val nextId = AtomicLong(0x10010)
    }
}

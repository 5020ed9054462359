// Stand-in for the host IDE (IntelliJ platform): the event queue the launcher installs; it counts
// what it posts and dispatches, and the time it has been idle.
package com.intellij.ide

import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent
import java.util.concurrent.atomic.AtomicLong

class IdeEventQueue private constructor() : EventQueue() {
    private val posted = AtomicLong()
    private val postedSystem = AtomicLong()
    private val returned = AtomicLong()
    @Volatile private var lastDispatchEndMs = System.currentTimeMillis()

    val postedEventCount: Long get() = posted.get()
    val postedSystemEventCount: Long get() = postedSystem.get()
    val returnedEventCount: Long get() = returned.get()
    val eventCount: Int get() = (posted.get() - returned.get()).coerceAtLeast(0).toInt()
    val idleTime: Long get() = System.currentTimeMillis() - lastDispatchEndMs

    override fun postEvent(event: AWTEvent) {
        posted.incrementAndGet()
        if (event !is InvocationEvent) postedSystem.incrementAndGet()
        super.postEvent(event)
    }

    /**
     * In this stub, dispatch only counts and timestamps each event around the plain AWT dispatch.
     * The IntelliJ platform's queue also runs its registered dispatchers and idle listeners, which
     * this stub does not have.
     */
    override fun dispatchEvent(event: AWTEvent) {
        try {
            super.dispatchEvent(event)
        } finally {
            returned.incrementAndGet()
            lastDispatchEndMs = System.currentTimeMillis()
        }
    }

    companion object {
        private val queue: IdeEventQueue by lazy {
            IdeEventQueue().also { Toolkit.getDefaultToolkit().systemEventQueue.push(it) }
        }

        @JvmStatic
        fun getInstance(): IdeEventQueue = queue
    }
}

// Stand-in for the host IDE (IntelliJ platform): the disposable tree, disposing children before
// their parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.IdentityHashMap

interface CheckedDisposable : Disposable {
    val isDisposed: Boolean
}

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

    fun newDisposable(debugName: String): Disposable = newCheckedDisposable(debugName)

    fun newCheckedDisposable(debugName: String): CheckedDisposable = object : CheckedDisposable {
        override val isDisposed: Boolean get() = isDisposed(this)
        override fun dispose() {}
        override fun toString() = debugName
    }

    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    fun register(parent: Disposable, child: Disposable) {
        // When the parent is already disposed the child is silently not registered, unlike
        // IntelliJ's Disposer.register, which throws.
        tryRegister(parent, child)
    }

    fun tryRegister(parent: Disposable, child: Disposable): Boolean = synchronized(this) {
        if (parent in disposed) return false
        children.getOrPut(parent) { mutableListOf() }.add(child)
        true
    }

    fun dispose(disposable: Disposable) {
        val toDispose = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty().reversed()
        }
        toDispose.forEach { dispose(it) }
        try {
            disposable.dispose()
        } catch (e: Exception) {
            Logger.getInstance(Disposer::class.java).warn("Dispose failed for $disposable", e)
        }
    }
}

object SystemInfo {
    @JvmField val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
    @JvmField val OS_VERSION: String = System.getProperty("os.version")
}

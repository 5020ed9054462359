// Stand-in for the host IDE (IntelliJ platform): the application, its UI thread (the Swing event
// thread), its message bus and its services.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application : Disposable {
    val messageBus = MessageBus()
    private val services = ServiceContainer(this, null)

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

    fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

    override fun dispose() {}
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

class ApplicationInfo private constructor() {
    val fullVersion: String = "Host Launcher Stand-in 2023.2"

    companion object {
        private val instance = ApplicationInfo()

        @JvmStatic
        fun getInstance(): ApplicationInfo = instance
    }
}

/** The stand-in has no modal dialogs, so every modality state lets work run at once. */
class ModalityState private constructor() {
    companion object {
        private val state = ModalityState()

        @JvmStatic
        fun defaultModalityState(): ModalityState = state

        @JvmStatic
        fun any(): ModalityState = state
    }
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

/** The UI thread's dispatcher. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

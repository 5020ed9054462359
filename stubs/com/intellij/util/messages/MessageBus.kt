// Stand-in for the host IDE (IntelliJ platform): a message bus that delivers each published call
// to every subscriber of the topic; what a subscriber throws is logged and the others still get it.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Being a data class, two topics with the same listener class are equal and reach the same
 * subscribers, whereas IntelliJ's topics are told apart by identity and carry a display name.
 */
data class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
    private val logger = Logger.getInstance(MessageBus::class.java)
    internal val subscriptions = CopyOnWriteArrayList<Pair<Class<*>, Any>>()

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        connect().also { Disposer.register(parentDisposable, it) }

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance null
            for ((listenerClass, handler) in subscriptions) {
                if (listenerClass != topic.listenerClass) continue
                try {
                    method.invoke(handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    logger.error("${handler.javaClass.name}.${method.name} failed: ${e.targetException}", e.targetException.stackTraceToString())
                }
            }
            null
        } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val mine = mutableListOf<Pair<Class<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val subscription = topic.listenerClass to handler
        mine.add(subscription)
        bus.subscriptions.add(subscription)
    }

    fun disconnect() {
        bus.subscriptions.removeAll(mine)
        mine.clear()
    }

    override fun dispose() = disconnect()
}

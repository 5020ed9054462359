// Stand-in for the host IDE (IntelliJ platform): light services, created on first request with
// their owner (the Project for a project service) and disposed with it.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
    enum class Level { PROJECT }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

/** Holds the services of one owner: the application (no project) or one project. */
class ServiceContainer(private val owner: Disposable, private val project: Project?) {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(serviceClass: Class<T>, instance: T) {
        services[serviceClass] = instance
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(serviceClass: Class<T>): T = synchronized(this) {
        services.getOrPut(serviceClass) {
            val constructor = serviceClass.declaredConstructors.first { c ->
                c.parameterCount == 0 || (c.parameterCount == 1 && project != null && c.parameterTypes[0].isInstance(project))
            }
            constructor.isAccessible = true
            val instance = if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(project)
            if (instance is Disposable) Disposer.register(owner, instance)
            instance
        } as T
    }
}

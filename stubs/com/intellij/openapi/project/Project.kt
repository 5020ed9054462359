// Stand-in for the host IDE (IntelliJ platform): the project, as the launcher opens it.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus
import java.util.concurrent.CopyOnWriteArrayList

interface Project : Disposable {
    val name: String
    val isDisposed: Boolean
    val messageBus: MessageBus
    fun <T> getService(serviceClass: Class<T>): T
}

class ProjectManager private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    fun projectOpened(project: Project) = projects.add(project)

    fun projectClosed(project: Project) = projects.remove(project)

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance(): ProjectManager = instance
    }
}

/** Marks what may run while indexes are being built; the stand-in never builds indexes. */
interface DumbAware

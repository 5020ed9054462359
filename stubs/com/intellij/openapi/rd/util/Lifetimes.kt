// Stand-in for the host IDE (IntelliJ platform): a project's rd lifetime, ended when it is disposed.
package com.intellij.openapi.rd.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.WeakHashMap

private val projectLifetimes = WeakHashMap<Project, LifetimeDefinition>()

val Project.lifetime: Lifetime
    get() = synchronized(projectLifetimes) {
        projectLifetimes.getOrPut(this) {
            val definition = LifetimeDefinition()
            if (!Disposer.tryRegister(this, Disposable { definition.terminate() })) definition.terminate()
            definition
        }
    }

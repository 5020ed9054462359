// Stand-in for the host IDE (Rider SDK): the project's solution, a service the launcher registers.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution

val Project.solution: Solution get() = getService(Solution::class.java)

// Stand-in for the host IDE (IntelliJ platform): a postStartupActivity, run once a project opens.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}

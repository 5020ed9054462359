/*
 * Sends the current Swing panel foreground and background colors to NCrunch through the solution's
 * protocol model whenever the IDE look and feel changes. The listener picks a project and
 * delegates to the companion function, which can also be called directly with any project.
 */
package com.dranoza.software.ncrunch

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.model.RiderThemeInfo
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import javax.swing.UIManager

class NCrunchLookAndFeelListener : LafManagerListener {

    private val logger: Logger = Logger.getInstance(NCrunchLookAndFeelListener::class.java)

    override fun lookAndFeelChanged(source: LafManager) {
        // Only the first open project receives the theme; with no open project nothing is sent.
        val project = ProjectManager.getInstance().openProjects.firstOrNull()
        if (project != null) {
            logger.info("LookAndFeelChanged sending theme to NCrunch for project " + project.name)

            sendRiderThemeToNCrunch(project)
        }
    }

    companion object {
        fun sendRiderThemeToNCrunch(project: Project) {
            try {
                // Each color goes as a packed ARGB int from Color.rgb; a missing UIManager key
                // yields null, so .rgb throws the NullPointerException caught below.
                project.solution.nCrunchForRiderModel
                    .updateRiderThemeInfo.fire(
                        RiderThemeInfo(
                            UIManager.getColor("Panel.foreground").rgb,
                            UIManager.getColor("Panel.background").rgb
                        )
                    )
            } catch (e: NullPointerException) {
                val logger: Logger = Logger.getInstance(NCrunchLookAndFeelListener::class.java)
                logger.info("UIManager can not get theme information")
            }
        }
    }
}

/*
 * A menu action whose label, enabled flag and visible flag come from messages sent by the
 * solution's nCrunchForRiderModel. The first update seen for a project subscribes to status and
 * text messages, keeping only those that match this id. It then asks the model for the current
 * status. Later updates only copy the cached fields into the presentation. A click fires
 * menuClicked with the guid and id.
 */
package com.dranoza.software.ncrunch.menu

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.model.MenuItemId
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

typealias NCrunchMenuItem = AnAction

open class NCrunchAction(
    private val guid: UUID,
    val id: Int,
    private var text: String,
    private var enabled: Boolean,
    private var visible: Boolean
) : NCrunchMenuItem() {
    private val logger = Logger.getInstance(NCrunchAction::class.java)
    /**
     * add returns false for a project already in the set, so each project subscribes only once.
     * The termination hook removes the project again.
     */
    private val boundProjects = ConcurrentHashMap.newKeySet<Project>()

    override fun actionPerformed(e: AnActionEvent) {
        // If the project, solution or model is null, the click is dropped without notice.
        e.project?.solution?.nCrunchForRiderModel?.menuClicked?.fire(MenuItemId(guid, id))
    }

    override fun update(e: AnActionEvent) {

        // Fall back to the presentation text when no text was given
        if (this.text=="" && e.presentation.text!=null){
            this.text = e.presentation.text!!
        }

        val project = e.project
        // Subscribe once per project. A different project subscribes too, and each subscription
        // and binding ends with its project's lifetime.
        if (project != null && boundProjects.add(project)) {
            project.lifetime.onTermination { boundProjects.remove(project) }
            project.solution.nCrunchForRiderModel.getMenuStatus.advise(project.lifetime) {
                if (it.id == id) {
                    visible = it.visible
                    enabled = it.enabled
                }
            }
            project.solution.nCrunchForRiderModel.getMenuText.advise(project.lifetime) {
                if (it.id == id) {
                    text = it.text
                }
            }
            // The request is sent only after both handlers are subscribed, so the reply's status
            // and text messages reach them.
            project.solution.nCrunchForRiderModel.requestMenuStatus.fire(id)

        }
        e.presentation.text = text
        e.presentation.isEnabled = enabled
        e.presentation.isVisible = visible

    }

    /**
     * The platform calls update on a background thread, not the UI thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}

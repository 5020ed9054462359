/*
 * A checkable menu action that works like NCrunchAction but also caches a checked state from the
 * model. Toggling does not flip that state here: setSelected only fires menuClicked, and checked
 * changes only when a getMenuStatus message for this id arrives. The first update for a project
 * subscribes to status and text, then requests the current status. Every update writes the text,
 * enabled, visible and toggle states into the presentation and logs them.
 */
package com.dranoza.software.ncrunch.menu

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeepPopupOnPerform
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.model.MenuItemId
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class NCrunchToggleAction(
    private val guid: UUID,
    val id: Int,
    private var text: String,
    private var enabled: Boolean,
    private var visible: Boolean,
    private var checked: Boolean
) : ToggleAction() {
    private val logger = Logger.getInstance(NCrunchToggleAction::class.java)
    /**
     * The projects whose status is bound; each leaves when its lifetime ends.
     */
    private val boundProjects = ConcurrentHashMap.newKeySet<Project>()

    init {
        // With Never, the popup menu closes after the item is toggled instead of staying open.
        templatePresentation.keepPopupOnPerform = KeepPopupOnPerform.Never
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun isSelected(e: AnActionEvent): Boolean {
        // Returns the last checkedState received from the model, or the constructor value if none
        // has arrived.
        return checked
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        // The requested state is ignored; the shown state changes only when the model later sends
        // a status message for this id.
        e.project?.solution?.nCrunchForRiderModel?.menuClicked?.fire(MenuItemId(guid, id))
    }

    override fun update(e: AnActionEvent) {

        // Fall back to the presentation text when no text was given
        if (this.text=="" && e.presentation.text!=null){
            this.text = e.presentation.text!!
        }

        val project = e.project

        // Binds once per project, like NCrunchAction.
        if (project != null && boundProjects.add(project)) {
            // Removing the project when its lifetime ends keeps the set from holding closed
            // projects.
            project.lifetime.onTermination { boundProjects.remove(project) }
            project.solution.nCrunchForRiderModel.getMenuStatus.advise(project.lifetime) {
                if (it.id == id) {
                    visible = it.visible;
                    enabled = it.enabled;
                    checked = it.checkedState
                }
            }
            project.solution.nCrunchForRiderModel.getMenuText.advise(project.lifetime) {
                if (it.id == id) {
                    logger.info("Menu item: ("+id+"): Received menu text update -> ${it.text}")
                    text = it.text;
                }
            }
            logger.info("Menu item: ("+id+"): Requesting an update -> ${text}")
            // The request is fired after both subscriptions, so the answering messages are not
            // missed.
            project.solution.nCrunchForRiderModel.requestMenuStatus.fire(id);
        }

        e.presentation.text = text;

        e.presentation.isEnabled = enabled;
        e.presentation.isVisible = visible;
        // This marks the presentation as selected or not, which decides whether the menu draws a
        // check mark.
        Toggleable.setSelected(e.presentation, checked);
        logger.info("Menu item: ("+id+"): End of update -> ${text} is visible: ${visible}, enabled: ${enabled}")
    }
}

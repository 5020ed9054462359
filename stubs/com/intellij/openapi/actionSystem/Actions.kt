// Stand-in for the host IDE (IntelliJ platform): actions, groups and their presentations; menus
// run each action's update before they show and its actionPerformed when chosen.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Component
import java.awt.event.InputEvent
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * Menus in this stub call every action's update on the Swing thread, whatever
 * getActionUpdateThread returns, while the platform runs BGT updates on a background thread.
 */
enum class ActionUpdateThread { BGT, EDT }

enum class KeepPopupOnPerform { Never, Always }

class DataKey<T>

object CommonDataKeys {
    @JvmField val EDITOR = DataKey<Editor>()
}

class Presentation {
    var text: String? = null
    var isEnabled = true
    var isVisible = true
    var keepPopupOnPerform = KeepPopupOnPerform.Always
    internal var isSelected = false

    fun clone() = Presentation().also {
        it.text = text
        it.isEnabled = isEnabled
        it.isVisible = isVisible
        it.keepPopupOnPerform = keepPopupOnPerform
        it.isSelected = isSelected
    }
}

interface Toggleable {
    companion object {
        @JvmStatic
        fun setSelected(presentation: Presentation, selected: Boolean) {
            presentation.isSelected = selected
        }
    }
}

class AnActionEvent(
    val project: Project?,
    val presentation: Presentation,
    val inputEvent: InputEvent?,
    private val data: Map<DataKey<*>, Any> = emptyMap()
) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

abstract class AnAction {
    val templatePresentation = Presentation()

    abstract fun actionPerformed(e: AnActionEvent)
    open fun update(e: AnActionEvent) {}
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

abstract class ToggleAction : AnAction() {
    abstract fun isSelected(e: AnActionEvent): Boolean
    abstract fun setSelected(e: AnActionEvent, state: Boolean)

    override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))

    override fun update(e: AnActionEvent) = Toggleable.setSelected(e.presentation, isSelected(e))
}

abstract class ActionGroup : AnAction() {
    var isPopup = false

    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup() {
    private val children = mutableListOf<AnAction>()

    fun add(action: AnAction) {
        children.add(action)
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class ActionPopupMenu internal constructor(val component: JPopupMenu) {
    fun setTargetComponent(component: JComponent) {
        this.component.invoker = component
    }
}

class ActionManager private constructor() {
    private val actions = LinkedHashMap<String, AnAction>()

    fun registerAction(actionId: String, action: AnAction) {
        actions[actionId] = action
    }

    fun getAction(actionId: String): AnAction? = actions[actionId]

    fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu {
        val popup = JPopupMenu()
        popup.addPopupMenuListener(refillOnShow(group) { popup })
        fill(popup, group)
        return ActionPopupMenu(popup)
    }

    /** A menu for the launcher's menu bar, refilled from the group each time it opens. */
    fun createMenu(group: ActionGroup): JMenu = JMenu(group.templatePresentation.text).also { menu ->
        menu.popupMenu.addPopupMenuListener(refillOnShow(group) { menu.popupMenu })
        fill(menu.popupMenu, group)
    }

    private fun refillOnShow(group: ActionGroup, popup: () -> JPopupMenu) = object : PopupMenuListener {
        override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) = fill(popup(), group)
        override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}
        override fun popupMenuCanceled(e: PopupMenuEvent) {}
    }

    private fun fill(popup: JPopupMenu, group: ActionGroup) {
        popup.removeAll()
        menuItems(group).forEach { popup.add(it) }
        popup.pack()
    }

    private fun project(): Project? = ProjectManager.getInstance().openProjects.firstOrNull()

    private fun menuItems(group: ActionGroup): List<Component> = group.getChildren(null).flatMap { action ->
        val presentation = action.templatePresentation.clone()
        action.update(AnActionEvent(project(), presentation, null))
        when {
            !presentation.isVisible -> emptyList()
            action is ActionGroup && !action.isPopup -> menuItems(action)
            action is ActionGroup -> listOf(JMenu(presentation.text).also { menu ->
                menuItems(action).forEach { menu.add(it) }
                menu.isEnabled = presentation.isEnabled
            })
            else -> listOf(menuItem(action, presentation))
        }
    }

    private fun menuItem(action: AnAction, presentation: Presentation): JMenuItem {
        // The presentation's keepPopupOnPerform is never read, so choosing an item closes the menu
        // as any Swing menu item does, unlike the platform, which keeps the popup open for Always.
        val item = if (action is ToggleAction) JCheckBoxMenuItem(presentation.text, presentation.isSelected) else JMenuItem(presentation.text)
        item.isEnabled = presentation.isEnabled
        item.addActionListener { event ->
            val e = AnActionEvent(project(), presentation, null)
            // A toggle item calls setSelected directly rather than actionPerformed, so a
            // ToggleAction that overrides actionPerformed is not run from a menu here, unlike in
            // the platform.
            if (action is ToggleAction) action.setSelected(e, !presentation.isSelected) else action.actionPerformed(e)
        }
        return item
    }

    companion object {
        private val instance = ActionManager()

        @JvmStatic
        fun getInstance(): ActionManager = instance
    }
}

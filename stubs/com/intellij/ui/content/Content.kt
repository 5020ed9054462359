// Stand-in for the host IDE (IntelliJ platform): a tool window's contents.
package com.intellij.ui.content

import javax.swing.JComponent
import javax.swing.JPanel

class Content internal constructor(val component: JComponent)

class ContentManager(private val panel: JPanel) {
    fun addContent(content: Content) {
        panel.add(content.component)
        panel.revalidate()
    }
}

class ContentFactory private constructor() {
    /**
     * The displayName and isLockable are ignored; IntelliJ shows displayName as the content's tab
     * title.
     */
    fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance(): ContentFactory = instance
    }
}

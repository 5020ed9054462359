// Stand-in for the host IDE (IntelliJ platform): the launcher window's status bar and its widgets.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

interface StatusBarWidget : Disposable {
    interface WidgetPresentation

    fun ID(): String
    fun getPresentation(): WidgetPresentation?
    fun install(statusBar: StatusBar) {}
}

interface CustomStatusBarWidget : StatusBarWidget {
    fun getComponent(): JComponent
}

interface StatusBarWidgetFactory {
    fun getId(): String
    fun getDisplayName(): String
    fun createWidget(project: Project): StatusBarWidget
}

class StatusBar(val project: Project?) : JPanel(FlowLayout(FlowLayout.RIGHT, 4, 1)) {
    /** Text at the bar's left, such as the debugger session. */
    val info = JLabel(" ")

    init {
        add(info)
    }

    fun addWidget(widget: StatusBarWidget, parentDisposable: Disposable) {
        widget.install(this)
        if (widget is CustomStatusBarWidget) add(widget.getComponent())
        Disposer.register(parentDisposable, widget)
        revalidate()
    }
}

/*
 * Creates a new NCrunchStatusBarWidget on each request and identifies it by the shared WIDGET_ID,
 * with NCrunch as its display name.
 */
package com.dranoza.software.ncrunch.statuswidget

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

class NCrunchStatusBarWidgetFactory : StatusBarWidgetFactory {
    override fun createWidget(project: Project): StatusBarWidget {
        return NCrunchStatusBarWidget()
    }

    override fun getId(): String {
        return NCrunchStatusBarWidget.WIDGET_ID
    }

    override fun getDisplayName(): String {
        return "NCrunch"
    }
}

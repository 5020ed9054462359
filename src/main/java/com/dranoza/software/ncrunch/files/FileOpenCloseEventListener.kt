/*
 * Forwards editor events from the file editor manager to the project's EditorIntegrationService.
 * When a file opens or closes, the service first updates its record for that file, then the
 * superclass handler runs, then the service refreshes all open editors. A change of selected tab
 * only triggers that refresh. The refresh follows registration, so it runs after the service's
 * record already includes the opened or closed file.
 */
package com.dranoza.software.ncrunch.files

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import com.dranoza.software.ncrunch.editor.EditorIntegrationService

class FileOpenCloseEventListener : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        source.project.service<EditorIntegrationService>().registerOpenedEditor(file, source)
        super.fileOpened(source, file)
        source.project.service<EditorIntegrationService>().refreshCurrentlyOpenEditors()
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        source.project.service<EditorIntegrationService>().openedEditorClosed(file)
        super.fileClosed(source, file)
        source.project.service<EditorIntegrationService>().refreshCurrentlyOpenEditors()
    }

    override fun selectionChanged(event: FileEditorManagerEvent) {
        super.selectionChanged(event)
        event.manager.project.service<EditorIntegrationService>().refreshCurrentlyOpenEditors()
    }

}

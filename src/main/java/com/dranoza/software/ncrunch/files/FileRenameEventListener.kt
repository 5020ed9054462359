/*
 * Reports file renames and moves to the project's EditorIntegrationService while the virtual file
 * system prepares the change, which is before the change is applied. Each event in the batch is
 * checked on its own: a property change counts only when it is a rename, and every move counts.
 * Both kinds pass the old path, the new path and the file. All other event kinds are ignored.
 */
package com.dranoza.software.ncrunch.files

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.dranoza.software.ncrunch.editor.EditorIntegrationService

class FileRenameEventListener(val project: Project) :AsyncFileListener {
    override fun prepareChange(vFileEvents: MutableList<out VFileEvent>): AsyncFileListener.ChangeApplier? {
        for (event in vFileEvents) {
            when (event) {
                is VFilePropertyChangeEvent -> {
                    if (event.isRename) {
                        project.service<EditorIntegrationService>()
                            .registerNameChange(event.oldPath, event.newPath, event.file)
                    }
                }
                is VFileMoveEvent -> {
                    project.service<EditorIntegrationService>()
                        .registerNameChange(event.oldPath, event.newPath, event.file)
                }
            }
        }

        // Returning null means no applier runs after the change, so all the work happens in this
        // preparation step.
        return null
    }
}

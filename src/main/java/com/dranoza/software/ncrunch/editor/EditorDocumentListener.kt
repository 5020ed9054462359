/*
 * Forwards each edit of a document that has a backing file to the NCrunch protocol model. The
 * edit's offsets, its old and new fragments and the document's full text go into one
 * DocumentChangedEvent, which is fired on the solution's model.
 */
package com.dranoza.software.ncrunch.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.ErrorService
import com.dranoza.software.ncrunch.model.DocumentChangedEvent
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel

/**
 * Reports every change of a registered document to NCrunch, with the document's whole new text.
 */
class EditorDocumentListener(private val integrationService: EditorIntegrationService) : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        val project = integrationService.project
        ErrorService.doWithErrorHandling(project) {
            // A document with no backing file has no path to report, so its change is dropped
            // without firing anything.
            val file = FileDocumentManager.getInstance().getFile(event.document) ?: return@doWithErrorHandling
            project.solution.nCrunchForRiderModel.documentChanged.fire(
                DocumentChangedEvent(
                    file.path,
                    event.moveOffset,
                    event.offset,
                    event.isWholeTextReplaced,
                    event.newFragment.toString(),
                    event.oldFragment.toString(),
                    event.document.text
                )
            )
        }
    }
}

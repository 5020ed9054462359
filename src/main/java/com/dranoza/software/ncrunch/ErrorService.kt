/*
 * Connects the backend model's error and log signals to IntelliJ logging and error notifications
 * for one project. The init block subscribes both signals for the project's lifetime. The
 * companion helpers work without an instance: notifyUserOfError logs at error level and shows a
 * balloon, and doWithErrorHandling sends any exception from a block there.
 */
package com.dranoza.software.ncrunch

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.model.IntelliJGlobalError
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel

class ErrorService(private val project: Project) : Disposable {
    private val logger = Logger.getInstance(ErrorService::class.java)

    init {
        logger.info("[${project.name}] ErrorService is online")
        // These subscriptions are bound to project.lifetime rather than to this service, which is
        // why dispose has nothing to undo.
        project.solution.nCrunchForRiderModel.errorEvent.advise(project.lifetime, this::errorEventUpdate)
        project.solution.nCrunchForRiderModel.logUnified.advise(project.lifetime, this::logUnified)
    }

    fun logUnified(message: String){
        logger.info("[${project.name}] Unified NCrunch: $message")
    }

    companion object {
        fun notifyUserOfError(errorMessage: String, errorDetails: String, project: Project) {
            Logger.getInstance(ErrorService::class.java).error(errorMessage, errorDetails)
            NotificationGroupManager.getInstance()
                .getNotificationGroup("NCrunch Notifications")
                .createNotification(errorMessage, errorDetails, NotificationType.ERROR)
                .notify(project)
        }

        fun doWithErrorHandling(project: Project, function: () -> Unit) {
            try {
                function()
            } catch (e: Exception) {
                // A null exception message becomes the text "null" through toString.
                notifyUserOfError(e.message.toString(), e.stackTraceToString(), project)
            }
        }

        fun logUnified(message: String, project: Project) {
            val logger = Logger.getInstance(ErrorService::class.java)
            // The "IntelliJ" and "NCrunch" prefixes tell frontend and backend log lines apart.
            logger.info("[${project.name}] Unified IntelliJ: $message")
        }
    }

    override fun dispose() {
        // Nothing to Dispose
    }

    fun errorEventUpdate(error: IntelliJGlobalError){
        logger.info("[${project.name}] NCrunch Error: ${error.message}")
        // Each backend error is logged twice, once at info level here and once at error level
        // inside notifyUserOfError.
        notifyUserOfError(error.message, error.details, project)
    }
}

// Stand-in for the host IDE (IntelliJ platform): notification groups from plugin.xml; a notified
// notification is logged and published on the application bus for the launcher window to show.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

/**
 * Only ERROR exists here; the platform's type also has INFORMATION and WARNING.
 */
enum class NotificationType { ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    /**
     * The project is ignored here; the stub logs the text and publishes the notification on the
     * application bus.
     */
    fun notify(project: Project?) {
        Logger.getInstance(Notification::class.java).info("Notification [$type] $title: $content")
        ApplicationManager.getApplication().messageBus.syncPublisher(Notifications.TOPIC).notify(this)
    }
}

interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField val TOPIC = Topic(Notifications::class.java)
    }
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) =
        Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    fun registerGroup(id: String) {
        groups[id] = NotificationGroup(id)
    }

    fun getNotificationGroup(groupId: String): NotificationGroup = groups.getOrPut(groupId) {
        Logger.getInstance(NotificationGroupManager::class.java).warn("Notification group '$groupId' is not registered")
        NotificationGroup(groupId)
    }

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}

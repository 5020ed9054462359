// Stand-in for the host IDE (IntelliJ platform): the project code style change topic.
package com.intellij.psi.codeStyle

import com.intellij.util.messages.Topic

class CodeStyleSettingsChangeEvent

interface CodeStyleSettingsListener {
    fun codeStyleSettingsChanged(event: CodeStyleSettingsChangeEvent)

    companion object {
        @JvmField val TOPIC = Topic(CodeStyleSettingsListener::class.java)
    }
}

// Stand-in for the host IDE (IntelliJ platform): the extended editor and gutter interfaces.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorGutter
import java.beans.PropertyChangeListener
import javax.swing.JComponent

interface EditorEx : Editor {
    fun addPropertyChangeListener(listener: PropertyChangeListener)
    fun removePropertyChangeListener(listener: PropertyChangeListener)

    companion object {
        const val PROP_FONT_SIZE = "fontSize"
    }
}

abstract class EditorGutterComponentEx : JComponent(), EditorGutter {
    abstract val iconAreaOffset: Int
    abstract val iconsAreaWidth: Int
}

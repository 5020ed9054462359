// Stand-in for the host IDE (IntelliJ platform): the editor colour scheme and its change topic.
package com.intellij.openapi.editor.colors

import com.intellij.util.messages.Topic
import java.awt.Color
import java.awt.Font

class ColorKey

object EditorColors {
    @JvmField val CARET_COLOR: ColorKey = ColorKey()
}

enum class EditorFontType { PLAIN }

/**
 * The font and background are fixed here rather than read from the user's chosen scheme.
 */
class EditorColorsScheme {
    private val colors = HashMap<ColorKey, Color?>(mapOf(EditorColors.CARET_COLOR to Color.BLACK))
    val editorFontName: String = Font.MONOSPACED
    val editorFontSize: Int = 13
    val defaultBackground: Color = Color.WHITE

    fun getColor(key: ColorKey): Color? = colors[key]

    fun setColor(key: ColorKey, color: Color?) {
        colors[key] = color
    }

    fun getFont(type: EditorFontType): Font = Font(editorFontName, type.ordinal, editorFontSize)
}

interface EditorColorsListener {
    fun globalSchemeChange(scheme: EditorColorsScheme?)
}

object EditorColorsManager {
    @JvmField val TOPIC = Topic(EditorColorsListener::class.java)
}

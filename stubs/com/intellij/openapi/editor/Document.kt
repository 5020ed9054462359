// Stand-in for the host IDE (IntelliJ platform): a document's text and lines; nothing edits it.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener

class Document(initialText: String) {
    private val builder = StringBuilder(initialText.replace("\r\n", "\n"))

    val text: String get() = builder.toString()
    val immutableCharSequence: CharSequence get() = builder.toString()
    val textLength: Int get() = builder.length
    val lineCount: Int get() = if (builder.isEmpty()) 0 else builder.count { it == '\n' } + 1

    fun getLineNumber(offset: Int): Int = builder.subSequence(0, offset.coerceIn(0, builder.length)).count { it == '\n' }

    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = builder.indexOf("\n", offset) + 1 }
        return offset
    }

    fun getLineEndOffset(line: Int): Int =
        builder.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) builder.length else it }

    /** The document never changes, so a listener has nothing to hear. */
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {}
}

data class LogicalPosition(val line: Int, val column: Int)

data class VisualPosition(val line: Int, val column: Int)

enum class ScrollType { CENTER }

/** A gutter mark that is never merged with others. */
interface ImportantNonMergeableGutterMark

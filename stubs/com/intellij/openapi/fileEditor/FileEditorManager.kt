// Stand-in for the host IDE (IntelliJ platform): the project's editor tabs; opening, selecting and
// closing a file publishes FileEditorManagerListener events on the project's bus.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JTabbedPane

interface FileEditor : Disposable {
    val file: VirtualFile?
    val component: JComponent
}

interface TextEditor : FileEditor {
    val editor: Editor
}

/**
 * The event carries only the manager; IntelliJ's FileEditorManagerEvent also gives the old and new
 * file and editor of the selection change.
 */
class FileEditorManagerEvent(val manager: FileEditorManager)

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
    fun selectionChanged(event: FileEditorManagerEvent) {}

    companion object {
        @JvmField val FILE_EDITOR_MANAGER = Topic(FileEditorManagerListener::class.java)
    }
}

class FileEditorManager(val project: Project) {
    private class TextEditorImpl(override val file: VirtualFile, override val editor: EditorImpl) : TextEditor {
        override val component: JComponent get() = editor.component
        override fun dispose() = editor.release()
    }

    private val openEditors = LinkedHashMap<VirtualFile, TextEditorImpl>()
    private var selectedFile: VirtualFile? = null
    private val publisher get() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    /** The editor area of the launcher window. */
    val tabs = JTabbedPane().apply {
        addChangeListener {
            val newFile = openEditors.keys.elementAtOrNull(selectedIndex)
            if (newFile != selectedFile) {
                selectedFile = newFile
                publisher.selectionChanged(FileEditorManagerEvent(this@FileEditorManager))
            }
        }
    }

    val selectedEditors: Array<FileEditor> get() = listOfNotNull(selectedFile?.let { openEditors[it] }).toTypedArray()

    val openFiles: List<VirtualFile> get() = openEditors.keys.toList()

    fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
        val existing = openEditors[file]
        if (existing != null) {
            if (focusEditor) tabs.selectedIndex = openEditors.keys.indexOf(file)
            return arrayOf(existing)
        }
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyArray()
        val textEditor = TextEditorImpl(file, EditorImpl(document, project))
        openEditors[file] = textEditor
        tabs.addTab(file.name, textEditor.component)
        publisher.fileOpened(this, file)
        if (focusEditor || openEditors.size == 1) tabs.selectedIndex = openEditors.size - 1
        return arrayOf(textEditor)
    }

    fun closeFile(file: VirtualFile) {
        val index = openEditors.keys.indexOf(file)
        if (index < 0) return
        val textEditor = openEditors.remove(file)!!
        tabs.removeTabAt(index)
        Disposer.dispose(textEditor)
        publisher.fileClosed(this, file)
    }

    fun getSelectedEditor(file: VirtualFile): FileEditor? = openEditors[file]

    fun getAllEditors(file: VirtualFile): Array<FileEditor> = listOfNotNull(openEditors[file]).toTypedArray()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    /**
     * The text is read from disk once and cached, so an outside change to the file never reaches
     * the document, whereas IntelliJ reloads an unmodified document when its file changes on disk.
     */
    fun getDocument(file: VirtualFile): Document? = documents[file] ?: runCatching {
        documents.getOrPut(file) { Document(Files.readString(file.toNioPath())) }
    }.getOrNull()

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}

// Stand-in for the host IDE (IntelliJ platform): virtual files over the real files on disk, and
// the async file listeners that hear of a rename or move before it is made.
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class VirtualFile internal constructor(private var nioPath: Path) {
    val path: String get() = nioPath.toString().replace('\\', '/')
    val name: String get() = nioPath.fileName.toString()

    fun toNioPath(): Path = nioPath

    internal fun moveTo(newPath: Path) {
        nioPath = newPath
    }

    override fun toString() = "file://$path"
}

interface AsyncFileListener {
    fun prepareChange(events: MutableList<out VFileEvent>): ChangeApplier?

    interface ChangeApplier {
        fun beforeVfsChange() {}
        fun afterVfsChange() {}
    }
}

class VirtualFileManager private constructor() {
    private val files = ConcurrentHashMap<Path, VirtualFile>()
    private val listeners = CopyOnWriteArrayList<AsyncFileListener>()

    fun findFileByNioPath(path: Path): VirtualFile? {
        val normalized = path.toAbsolutePath().normalize()
        // Directories and missing paths give null here, whereas IntelliJ's virtual file system
        // returns a VirtualFile for a directory too.
        if (!Files.isRegularFile(normalized)) return null
        return files.getOrPut(normalized) { VirtualFile(normalized) }
    }

    fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    /** Renames the file on disk, telling the async listeners first. */
    fun rename(file: VirtualFile, newName: String) {
        val oldPath = file.toNioPath()
        val target = oldPath.resolveSibling(newName)
        val events = mutableListOf<VFileEvent>(VFilePropertyChangeEvent(file, "name", file.path, target.toString().replace('\\', '/')))
        val appliers = listeners.mapNotNull { it.prepareChange(events) }
        appliers.forEach { it.beforeVfsChange() }
        Files.move(oldPath, target)
        files.remove(oldPath)
        file.moveTo(target)
        files[target] = file
        appliers.forEach { it.afterVfsChange() }
    }

    companion object {
        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance(): VirtualFileManager = instance
    }
}



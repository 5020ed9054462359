// Stand-in for the host IDE (IntelliJ platform): the file events async listeners receive.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val file: VirtualFile)

class VFilePropertyChangeEvent(
    file: VirtualFile,
    val propertyName: String,
    val oldPath: String,
    val newPath: String
) : VFileEvent(file) {
    val isRename: Boolean get() = propertyName == "name"
}

class VFileMoveEvent(file: VirtualFile, val oldPath: String, val newPath: String) : VFileEvent(file)

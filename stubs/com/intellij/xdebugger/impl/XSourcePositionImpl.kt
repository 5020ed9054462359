// Stand-in for the host IDE (IntelliJ platform): a zero-based line in a file.
package com.intellij.xdebugger.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition

class XSourcePositionImpl private constructor(override val file: VirtualFile, override val line: Int) : XSourcePosition {
    companion object {
        @JvmStatic
        fun create(file: VirtualFile?, line: Int): XSourcePositionImpl? = file?.let { XSourcePositionImpl(it, line) }
    }
}

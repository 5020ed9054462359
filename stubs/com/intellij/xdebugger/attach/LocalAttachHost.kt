// Stand-in for the host IDE (IntelliJ platform): this machine as the host to attach on.
package com.intellij.xdebugger.attach

class LocalAttachHost private constructor() {
    companion object {
        @JvmField val INSTANCE = LocalAttachHost()
    }
}

// Stand-in for the host IDE (IntelliJ platform): only the members the plug-in calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}

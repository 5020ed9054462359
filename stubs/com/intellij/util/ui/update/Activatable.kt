// Stand-in for the host IDE (IntelliJ platform): a component told when it shows and hides.
package com.intellij.util.ui.update

interface Activatable {
    fun showNotify() {}
    fun hideNotify() {}
}

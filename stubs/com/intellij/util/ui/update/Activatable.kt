// Stand-in for the host IDE (IntelliJ platform): a component that can be told when it shows and
// hides; the plug-in's status bar widget takes neither call, so the stand-in holds none.
package com.intellij.util.ui.update

interface Activatable

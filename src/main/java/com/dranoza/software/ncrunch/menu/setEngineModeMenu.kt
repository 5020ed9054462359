/*
 * Empty DefaultActionGroup subclass; it adds no actions or behavior itself.
 */
package com.dranoza.software.ncrunch.menu

import com.intellij.openapi.actionSystem.DefaultActionGroup

class setEngineModeMenu : DefaultActionGroup() {
}

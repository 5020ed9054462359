// Stand-in for the host IDE (Rider SDK): the solution model root, bound by the launcher on an rd
// protocol so that extensions such as the plug-in's model reach the engine.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.base.RdBindableBase

class Solution : RdBindableBase()

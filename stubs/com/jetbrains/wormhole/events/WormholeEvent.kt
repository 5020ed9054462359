// Stand-in for the host IDE's Wormhole: its events.
package com.jetbrains.wormhole.events

class WormholeEvent<T> private constructor(val name: String) {
    companion object {
        @JvmField val attachedToRoot = WormholeEvent<WormholeEventArgument.WindowId>("attachedToRoot")
    }
}

sealed class WormholeEventArgument {
    class WindowId(val id: com.jetbrains.wormhole.interop.WindowId) : WormholeEventArgument()
}

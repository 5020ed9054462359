// Stand-in for the host IDE's Wormhole: its events.
package com.jetbrains.wormhole.events

class WormholeEvent<T> private constructor() {
    companion object {
        @JvmField val attachedToRoot = WormholeEvent<WormholeEventArgument.WindowId>()
    }
}

sealed class WormholeEventArgument {
    class WindowId : WormholeEventArgument()
}

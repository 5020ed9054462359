// Stand-in for the host IDE's Wormhole: native window ids.
package com.jetbrains.wormhole.interop

interface WindowId

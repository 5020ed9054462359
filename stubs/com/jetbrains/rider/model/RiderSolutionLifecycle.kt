// Stand-in for the host IDE (Rider SDK): the solution's lifecycle; the launcher sets the project
// model ready once its window is up.
package com.jetbrains.rider.model

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Property

class RiderSolutionLifecycle {
    val isProjectModelReady = Property(false)
}

val Solution.riderSolutionLifecycle: RiderSolutionLifecycle
    get() = getOrCreateExtension("riderSolutionLifecycle") { RiderSolutionLifecycle() }

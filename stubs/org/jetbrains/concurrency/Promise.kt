// Stand-in for the host IDE (IntelliJ platform): a promise, here always already settled.
package org.jetbrains.concurrency

class Promise<T> private constructor(val isSucceeded: Boolean) {
    companion object {
        fun <T> resolved(): Promise<T> = Promise(true)
    }
}

/*
 * A LinkedList whose add appends, then evicts from the head until at most maxSize elements remain,
 * and always returns true.
 */
package com.dranoza.software.ncrunch.editor.rdi

import java.util.LinkedList

class FixedSizeQueue<T> (private val maxSize: Int): LinkedList<T>() {

    override fun add(element: T): Boolean {
        super.add(element)

        while (size > maxSize) {
            super.removeFirst()
        }

        return true
    }
}

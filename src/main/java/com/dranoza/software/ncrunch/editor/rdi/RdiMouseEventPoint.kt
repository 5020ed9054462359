/*
 * An immutable mouse point with two flags, both false unless given: transferred to nCrunch and
 * special cursor.
 */
package com.dranoza.software.ncrunch.editor.rdi

class RdiMouseEventPoint(val x: Int,
                         val y: Int,
                         val transferredToNcrunch: Boolean = false,
                         val specialCursor: Boolean = false)

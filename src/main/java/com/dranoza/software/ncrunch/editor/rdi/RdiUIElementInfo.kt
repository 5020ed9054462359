/*
 * Holds an RDI element's rectangle, hand and canvas flags, and stacking order.
 */
package com.dranoza.software.ncrunch.editor.rdi

data class RdiUIElementInfo(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val isHand: Boolean,
    val isCanvas: Boolean,
    val zIndex: Int
)

/*
 * One shelf notch that a dragged ball can snap to, with its pixel centre.
 */
package com.sytevio.chimeball

data class DropZone(
    val shelfIndex: Int,
    val notchIndex: Int,
    val x: Float,
    val y: Float
)

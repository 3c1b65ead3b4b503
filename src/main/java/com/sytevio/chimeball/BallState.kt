/*
 * Read-only snapshot of one ball's position, size and drag flag, used for drawing.
 */
package com.sytevio.chimeball

data class BallState(
    val x: Float,
    val y: Float,
    val radius: Float,
    val isDragged: Boolean
)

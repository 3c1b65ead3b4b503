/*
 * Mutable physics ball. It counts as free only when it is neither dragged nor snapped to a shelf.
 */
package com.sytevio.chimeball

data class Ball(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    val radius: Float,
    var isDragged: Boolean = false,
    var snappedShelf: Int? = null,
    var snappedNotch: Int? = null,
    var dragTargetX: Float? = null,
    var dragTargetY: Float? = null
) {
    val isFree: Boolean get() = !isDragged && snappedShelf == null
}

/*
 * Lets one pointer press pick up a ball, steer it while pressed and, on release, either snap it
 * into the drop zone hovered last or leave it where it is. The pointer sets the ball's drag target
 * while the engine moves the ball itself, and hoveredDropZone is shared state that is set during
 * the drag and cleared at its end.
 */
package com.sytevio.chimeball

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Handles a single drag gesture: pick up a free or snapped ball, move it,
 * snap to a drop zone, or leave it free at the release position.
 */
suspend fun AwaitPointerEventScope.ballDragGesture(
    physicsEngine: PhysicsEngine?,
    hopperHeightPx: Float,
    floorThicknessPx: Float,
    bottomFloorYPx: Float,
    dropZones: List<DropZone>,
    hoveredDropZone: MutableState<DropZone?>,
    audioBridge: AudioBridge,
) {
    val down = awaitFirstDown()
    // Returns without consuming the press when there is no engine or no ball near it.
    val engine = physicsEngine ?: return
    // Only a free or snapped ball within 2.5 radii of the press is picked, so a radius of 20 gives
    // a 50 px reach.
    val ball = engine.balls.firstOrNull { b ->
        (b.isFree || b.snappedShelf != null) &&
            dist(b.x, b.y, down.position.x, down.position.y) <= b.radius * 2.5f
    } ?: return

    down.consume()
    ball.isDragged = true
    // Clearing the snap takes the ball out of its notch so it can move.
    ball.snappedShelf = null
    ball.snappedNotch = null
    ball.dragTargetX = down.position.x
    ball.dragTargetY = down.position.y

    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.firstOrNull() ?: break
        if (change.pressed) {
            change.consume()
            ball.dragTargetX = change.position.x
            ball.dragTargetY = change.position.y

            // Snapping is offered only while the ball's own position, not the pointer's, lies
            // between the hopper floor and the bottom floor.
            val canSnap = ball.y > hopperHeightPx + floorThicknessPx &&
                ball.y < bottomFloorYPx
            if (canSnap) {
                val nearest = dropZones.minByOrNull { zone ->
                    dist(zone.x, zone.y, ball.x, ball.y)
                }
                // The nearest zone counts only within 60 px of the ball; otherwise the hover is
                // cleared.
                hoveredDropZone.value =
                    if (nearest != null && dist(nearest.x, nearest.y, ball.x, ball.y) <= 60f) {
                        nearest
                    } else {
                        null
                    }
            } else {
                hoveredDropZone.value = null
            }
        }
        // Ends once no pointer is pressed, so the release event is the last one read.
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent()
    }

    // Snaps only if a zone was hovered at the last pressed event; shelf 2 plays note 6.
    hoveredDropZone.value?.let { zone ->
        ball.x = zone.x
        ball.y = zone.y
        ball.vx = 0f
        ball.vy = 0f
        ball.snappedShelf = zone.shelfIndex
        ball.snappedNotch = zone.notchIndex
        audioBridge.triggerNote(8 - zone.shelfIndex, 0.6f)
    }

    // Runs on both paths so the ball stops following a drag target.
    ball.isDragged = false
    ball.dragTargetX = null
    ball.dragTargetY = null
    hoveredDropZone.value = null
}

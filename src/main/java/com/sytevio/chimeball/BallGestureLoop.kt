/*
 * Runs the single-drag handler once per gesture and passes every parameter through unchanged.
 * awaitEachGesture starts the next round only after all pointers are up, and it repeats until the
 * pointer input scope is cancelled.
 */
package com.sytevio.chimeball

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Loops ball drag gestures forever, connecting the gesture detector to the
 * single-drag gesture handler.
 */
suspend fun PointerInputScope.ballGestureLoop(
    physicsEngine: PhysicsEngine?,
    hopperHeightPx: Float,
    floorThicknessPx: Float,
    bottomFloorYPx: Float,
    dropZones: List<DropZone>,
    hoveredDropZone: MutableState<DropZone?>,
    audioBridge: AudioBridge,
) {
    awaitEachGesture {
        ballDragGesture(
            physicsEngine, hopperHeightPx, floorThicknessPx, bottomFloorYPx,
            dropZones, hoveredDropZone, audioBridge,
        )
    }
}

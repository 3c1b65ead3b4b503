/*
 * Advances the engine once per display frame by the time elapsed, then publishes a snapshot of
 * every ball for drawing. When all balls have fallen past the screen, it waits and resets them.
 */
package com.sytevio.chimeball

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * Runs the physics simulation at display refresh rate, updating ball states
 * and auto-resetting balls when they fall to the bottom.
 */
suspend fun physicsFrameLoop(
    physicsEngine: PhysicsEngine?,
    topDoorAngle: State<Float>,
    topFloorTilt: State<Float>,
    bottomDoorAngle: State<Float>,
    bottomFloorTilt: State<Float>,
    ballStates: MutableState<List<BallState>>,
    heightPx: Float,
) {
    if (physicsEngine == null) return
    // The first frame only sets the time base, so the first step has a real interval.
    var lastFrameTime = withFrameNanos { it }

    while (true) {
        val frameTime = withFrameNanos { it }
        // Converts nanoseconds to seconds with a cap: 16.7 ms gives 0.0167, and a 200 ms stall
        // gives 0.05.
        val dt = min((frameTime - lastFrameTime) / 1_000_000_000f, 0.05f)
        lastFrameTime = frameTime
        physicsEngine.update(
            dt,
            topDoorAngle.value, topFloorTilt.value,
            bottomDoorAngle.value, bottomFloorTilt.value,
        )
        ballStates.value = physicsEngine.balls.map {
            BallState(it.x, it.y, it.radius, it.isDragged)
        }
        // A ball still counts while its y is at most heightPx plus twice its radius. Once no ball
        // counts, the loop pauses 1 s with no physics steps and then resets.
        val anyOnScreen = physicsEngine.balls.any { it.y <= it.radius * 2f + heightPx }
        if (!anyOnScreen) {
            delay(1000)
            physicsEngine.resetBalls()
        }
    }
}

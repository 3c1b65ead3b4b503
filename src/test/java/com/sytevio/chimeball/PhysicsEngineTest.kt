/*
 * Steps PhysicsEngine at 1/60 s with fixed door and tilt inputs, checking ball positions and the
 * values its callback reports. It also checks physicsFrameLoop's refill timing under a hand-made
 * 16 ms frame clock.
 */
package com.sytevio.chimeball

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the board's jobs rest on: floors and doors, impact chimes, snapped balls, the reset. */
class PhysicsEngineTest {
    private val hits = mutableListOf<Float>()
    // A 400 x 900 board: top floor at 100, bottom floor at 700, hinges at x = 300, floors 24 thick.
    private val engine = PhysicsEngine(400f, 900f, 100f, 700f, 300f, 24f, 40f) { hits += it }

    private fun run(steps: Int, topDoor: Float = 0f, topTilt: Float = 0f, bottomDoor: Float = 0f, bottomTilt: Float = 0f) =
        repeat(steps) { engine.update(1 / 60f, topDoor, topTilt, bottomDoor, bottomTilt) }

    private fun place(vararg balls: Ball) {
        engine.balls.clear()
        engine.balls += balls
    }

    @Test
    fun floorsHoldBallsUntilTheirDoorsOpen() {
        val onFloor = Ball(100f, 40f, 0f, 0f, 40f)
        // At x 350, past the hinge at 300, this ball rests on the top door.
        val onDoor = Ball(350f, 40f, 0f, 0f, 40f)
        place(onFloor, onDoor)
        run(120)
        // Resting on the top floor's centre line less the radius and half the thickness.
        assertEquals(100f + 12f - 52f, onFloor.y, 1f)
        assertEquals(100f + 12f - 52f, onDoor.y, 1f)
        // Opening the top door drops only the ball beyond the hinge onto the bottom floor.
        run(120, topDoor = 90f)
        assertEquals(60f, onFloor.y, 1f)
        assertEquals(700f + 12f - 52f, onDoor.y, 1f)
        // Adding the tilt brings the other ball down as well.
        run(240, topDoor = 90f, topTilt = 10f)
        assertEquals(660f, onFloor.y, 1f)
        run(120, topDoor = 90f, topTilt = 10f, bottomDoor = 90f, bottomTilt = 10f)
        assertTrue(onFloor.y > 900f && onDoor.y > 900f)
    }

    @Test
    fun impactsFasterThan50PixelsASecondChimeAtSpeedOver1000CappedAt1() {
        // Each ball starts 0.5 from the left edge and moves at least 40 / 60 ≈ 0.67 in one step.
        // 40 is below the threshold, 500 gives 0.5, and 2000 gives 2, capped to 1.
        for (speed in listOf(40f, 500f, 2000f)) place(Ball(40.5f, 400f, -speed, 0f, 40f)).also { run(1) }
        assertEquals(listOf(0.5f, 1f), hits)
    }

    @Test
    fun snappedBallsStayPutAndTouchNoOtherBall() {
        val snapped = Ball(200f, 400f, 0f, 0f, 40f, snappedShelf = 3, snappedNotch = 1)
        val falling = Ball(200f, 300f, 0f, 0f, 40f)
        place(snapped, falling)
        run(120)
        // The snapped ball equals a fresh Ball with its starting values, so it has not moved.
        assertEquals(Ball(200f, 400f, 0f, 0f, 40f, snappedShelf = 3, snappedNotch = 1), snapped)
        assertEquals(660f, falling.y, 1f)
    }

    @Test
    fun newBallsDropInOneSecondAfterTheLastBallLeavesTheScreen() = runBlocking {
        engine.balls.forEach { it.y = 2000f }
        val held = engine.balls[0].apply { y = 400f; snappedShelf = 0 }
        val closed = mutableStateOf(0f)
        val frames = object : MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
                delay(16)
                return onFrame(System.nanoTime())
            }
        }
        // The loop shares runBlocking's thread, so it runs only while the test is suspended in
        // delay.
        val loop = launch(frames) {
            physicsFrameLoop(engine, closed, closed, closed, closed, mutableStateOf(listOf()), 900f)
        }
        delay(1500)
        // Only the snapped ball is on screen, and no new balls have come.
        assertEquals(1, engine.balls.count { it.y < 900f })
        held.snappedShelf = null
        held.y = 2000f
        delay(500)
        // Half a second after the last ball left, none has dropped in yet.
        assertEquals(0, engine.balls.count { it.y < 900f })
        delay(1000)
        loop.cancel()
        // 1.5 s after, four new balls are above the top floor.
        assertEquals(4, engine.balls.count { it.y < 100f })
    }
}

/*
 * Drives the real activity through HostedApp. Each test taps, holds or drags at computed board
 * places. It then judges the result by ball-coloured pixel counts or single pixels in a
 * screenshot, and by note onsets in the WAV written by the audio output. Counts are pixel areas
 * divided by one ball's area, so they are compared with tolerances.
 */
package com.sytevio.chimeball

import android.graphics.PointF
import android.view.MotionEvent
import androidx.compose.ui.graphics.toArgb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The game's jobs, played on MainActivity by touch. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChimeBallAppTest {
    private val app by lazy { HostedApp() }

    @After
    fun closeApp() {
        app.close()
    }

    /**
     * Counts from three radii above the bottom floor to one radius below it.
     */
    private fun onBottomFloor() = app.balls(app.bottomFloor - 3 * app.radius, app.bottomFloor + app.radius)

    /**
     * Counts within 1.5 radii above or below the notch and 2 radii to either side of it.
     */
    private fun atNotch(shelf: Int, notch: Int) = app.notch(shelf, notch).let {
        app.balls(it.y - 1.5f * app.radius, it.y + 1.5f * app.radius, nearX = it.x)
    }

    private fun ballOnBottomFloor() = app.someBall(app.bottomFloor - 3 * app.radius, app.bottomFloor)

    private fun snapBall(shelf: Int, notch: Int) = app.drag(ballOnBottomFloor(), app.notch(shelf, notch))

    @Test
    fun startShowsFourBallsAtRestInTheHopper() {
        app.frames(3000)
        val settled = app.shot()
        assertEquals(4f, app.balls(0f, app.hopperFloor, shot = settled), 0.4f)
        assertEquals(0f, app.balls(app.hopperFloor, app.screenBottom, shot = settled), 0.05f)
        app.frames(500)
        // The spot a ball covered in the settled shot still shows ball colour 500 ms later, so the
        // balls are at rest.
        assertTrue(app.shows(app.someBall(0f, app.hopperFloor, settled), ColorBall.toArgb()))
    }

    @Test
    fun holdingPinkOpensTheTopDoorUntilLetGo() {
        // This point, half a radius under the hopper floor, shows pink with the door shut but not
        // while pink is held.
        val closedDoor = PointF(app.button(3).x, app.hopperFloor + app.radius / 2)
        app.frames(2000)
        app.touch(MotionEvent.ACTION_DOWN, app.button(0))
        app.frames(3500)
        assertFalse(app.shows(closedDoor, ColorPink.toArgb()))
        app.touch(MotionEvent.ACTION_UP, app.button(0))
        app.frames(1500)
        assertTrue(app.shows(closedDoor, ColorPink.toArgb()))
        assertEquals(4f, onBottomFloor(), 0.4f)
    }

    @Test
    fun aDraggedBallSnapsOntoANotchAndChimesItsShelf() {
        app.dropBallsOntoBoard()
        val target = app.notch(1, 2)
        app.touch(MotionEvent.ACTION_DOWN, ballOnBottomFloor())
        app.touch(MotionEvent.ACTION_MOVE, target)
        // Mid-drag, with the ball over the notch, the point 1.5 radii to its right shows orange.
        assertTrue(app.shows(PointF(target.x + 1.5f * app.radius, target.y), ColorOrange.toArgb()))
        app.touch(MotionEvent.ACTION_UP, target)
        app.frames(1000)
        assertEquals(1f, atNotch(1, 2), 0.2f)
        assertEquals(3f, onBottomFloor(), 0.4f)
        // Let go between notches, a ball falls back; a touch far from every ball moves none.
        val between = PointF((app.notch(4, 0).x + app.notch(4, 1).x) / 2, app.notch(4, 0).y - 3 * app.radius)
        app.drag(ballOnBottomFloor(), between)
        app.frames(1500)
        assertEquals(3f, onBottomFloor(), 0.4f)
        // No ball is at `between` any more, so this drag moves nothing onto notch (2, 3).
        app.drag(between, app.notch(2, 3))
        app.frames(500)
        assertEquals(0f, atNotch(2, 3), 0.05f)
        assertEquals(1f, atNotch(1, 2), 0.2f)
        val recording = app.recording()
        // recording() closes the app; the single snap onto shelf 1 gave the single note-7 onset.
        assertEquals(1, recording.onsets(7).size)
    }

    @Test
    fun playStepsOverTheColumnsAndChimesTheSnappedBalls() {
        app.dropBallsOntoBoard()
        snapBall(1, 1)
        assertTrue(app.shows(app.button(1), ColorGreenOdd.toArgb()))
        // The columns whose band point is not white, that is, the highlighted ones.
        val highlighted = { (0..3).filter { !app.shows(app.column(it), ColorWhite.toArgb()) } }
        assertEquals(listOf<Int>(), highlighted())
        app.drag(app.button(1), app.button(1))
        app.frames(96)
        assertFalse(app.shows(app.button(1), ColorGreenOdd.toArgb()))
        val steps = mutableListOf<List<Int>>()
        repeat(6) {
            steps += highlighted()
            app.frames(496)
        }
        // Sampled 496 ms apart, starting 96 ms after the tap, the highlight moves one column each
        // time and wraps after column 3.
        assertEquals(listOf(0, 1, 2, 3, 0, 1).map { listOf(it) }, steps)
        app.drag(app.button(1), app.button(1))
        app.frames(2000)
        // The second tap paused playback: two seconds later, column 2 is still highlighted.
        assertEquals(listOf(2), highlighted())
        // A press that slides off the button is cancelled and leaves playback stopped.
        app.drag(app.button(1), app.button(2))
        app.frames(1000)
        assertEquals(listOf(2), highlighted())
        assertTrue(app.shows(app.button(1), ColorGreenOdd.toArgb()))
        // Three note-7 onsets: the snap, plus the two times the highlight reached column 1, where
        // the ball sits.
        assertEquals(3, app.recording().onsets(7).size)
    }

    @Test
    fun redReleasesTheSnappedBalls() {
        app.dropBallsOntoBoard()
        snapBall(0, 0)
        snapBall(3, 3)
        app.frames(500)
        assertEquals(2f, onBottomFloor(), 0.4f)
        app.hold(app.button(2), 200)
        app.frames(1500)
        // Holding red for 200 ms frees both snapped balls, which fall to the bottom floor.
        assertEquals(0f, atNotch(0, 0) + atNotch(3, 3), 0.05f)
        assertEquals(4f, onBottomFloor(), 0.4f)
    }

    @Test
    fun orangeLetsTheBallsFallOutAndFourNewOnesDropInASecondLater() {
        app.dropBallsOntoBoard()
        app.touch(MotionEvent.ACTION_DOWN, app.button(3))
        var gone = 0
        // Orange stays held until no ball colour shows anywhere, and the test fails if that takes
        // 5000 ms.
        while (app.balls(0f, app.screenBottom) > 0.01f) {
            app.frames(48)
            gone += 48
            assertTrue(gone < 5000)
        }
        app.touch(MotionEvent.ACTION_UP, app.button(3))
        app.frames(800)
        // 800 ms after release the screen is still empty; 2500 ms later, four balls lie in the
        // hopper.
        assertEquals(0f, app.balls(0f, app.screenBottom), 0.01f)
        app.frames(2500)
        assertEquals(4f, app.balls(0f, app.hopperFloor), 0.4f)
    }

    @Test
    fun fallingBallsChimeNoteZero() {
        app.frames(2000)
        val recording = app.recording()
        val loudness = (0..8).map { recording.amplitude(Recording.noteHz(it), 0, recording.length) }
        assertTrue(recording.onsets(0).isNotEmpty())
        // Over the whole recording, note 0 must be more than five times louder than every other
        // note.
        assertTrue((1..8).all { loudness[it] < loudness[0] / 5 })
    }
}

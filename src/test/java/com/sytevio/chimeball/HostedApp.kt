package com.sytevio.chimeball

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.graphics.toArgb
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * MainActivity on its host, used as a player would: touches on its window, and what its screen
 * shows. Places are worked out as ChimeBallApp lays out its board.
 */
class HostedApp : AppHost() {
    private val content = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    private val dp = content.resources.displayMetrics.density
    private val h = content.height.toFloat()
    private val w = (h * 0.45f).roundToInt().toFloat()
    private val location = IntArray(2).also { content.getLocationInWindow(it) }
    private val left = location[0] + (content.width - w) / 2
    private val top = location[1].toFloat()
    private val available = h - 48 * dp
    val radius = 12 * dp
    val hopperFloor = top + available / 9
    val boardTop = hopperFloor + 24 * dp
    val bottomFloor = boardTop + available * 6 / 9
    val screenBottom = top + h
    private val rowHeight = (available * 6 / 9 - 24 * dp * 9) / 10
    private val laneWidth = (w - 48 * dp) / 5
    private var downTime = 0L

    fun notch(shelf: Int, notch: Int) =
        PointF(left + 24 * dp + (notch + 1) * laneWidth, boardTop + (shelf + 1) * rowHeight + shelf * 24 * dp)

    /** A point in the white band above shelf 0, in notch column [notch]. */
    fun column(notch: Int) = PointF(notch(0, notch).x, boardTop + 4 * dp)

    /** The control panel's buttons: 0 pink, 1 play / pause, 2 red, 3 orange. */
    fun button(index: Int): PointF {
        val gap = (w * 0.9f - 4 * 56 * dp) / 5
        return PointF(
            left + w * 0.05f + gap * (index + 1) + 56 * dp * index + 28 * dp,
            bottomFloor + 24 * dp + (available * 2 / 9 - 24 * dp) / 2,
        )
    }

    fun touch(action: Int, at: PointF) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val event = MotionEvent.obtain(downTime, now, action, at.x, at.y, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        window.dispatchTouchEvent(event)
        event.recycle()
        frames(16)
    }

    fun hold(at: PointF, ms: Int) {
        touch(MotionEvent.ACTION_DOWN, at)
        frames(ms)
        touch(MotionEvent.ACTION_UP, at)
    }

    fun drag(from: PointF, to: PointF) {
        touch(MotionEvent.ACTION_DOWN, from)
        touch(MotionEvent.ACTION_MOVE, to)
        touch(MotionEvent.ACTION_UP, to)
    }

    /** Lets the balls settle in the hopper, then holds pink until they land on the bottom floor. */
    fun dropBallsOntoBoard() {
        frames(2000)
        hold(button(0), 3500)
        frames(1500)
    }

    /** How many balls' worth of ball-blue shows between [fromY] and [toY] (and within [nearX] ± 2 radii). */
    fun balls(fromY: Float, toY: Float, nearX: Float? = null, shot: Bitmap = shot()): Float {
        var count = 0
        for (y in fromY.coerceAtLeast(0f).toInt() until toY.coerceAtMost(shot.height.toFloat()).toInt()) {
            for (x in 0 until shot.width) {
                if (nearX != null && abs(x - nearX) > 2 * radius) continue
                if (matches(shot.getPixel(x, y), ColorBall.toArgb())) count++
            }
        }
        return count / (PI.toFloat() * radius * radius)
    }

    /** Where some ball shows between [fromY] and [toY]: its topmost pixel, moved half a radius down. */
    fun someBall(fromY: Float, toY: Float, shot: Bitmap = shot()): PointF {
        for (y in fromY.toInt() until toY.toInt()) {
            for (x in 0 until shot.width) {
                if (matches(shot.getPixel(x, y), ColorBall.toArgb())) return PointF(x.toFloat(), y + radius / 2)
            }
        }
        throw AssertionError("no ball between $fromY and $toY")
    }

    fun shows(at: PointF, color: Int, shot: Bitmap = shot()) = matches(shot.getPixel(at.x.toInt(), at.y.toInt()), color)

    /** What the game played, complete once the activity is closed. */
    fun recording(): Recording {
        close()
        return Recording()
    }

    private fun matches(pixel: Int, color: Int) = (0..2).sumOf { abs((pixel shr (8 * it) and 0xff) - (color shr (8 * it) and 0xff)) } < 60
}

/** The WAV file that the audio stand-in (stubs/aaudio) wrote, as AAUDIO_STUB_WAV names it. */
class Recording(file: File = File(System.getenv("AAUDIO_STUB_WAV"))) {
    private val bytes = file.readBytes()
    private val rate = (0..3).sumOf { (bytes[24 + it].toInt() and 0xff) shl (8 * it) }
    private val samples = FloatArray((bytes.size - 44) / 2) {
        ((bytes[44 + 2 * it].toInt() and 0xff) or (bytes[45 + 2 * it].toInt() shl 8)) / 32768f
    }
    private val block = rate / 50

    init {
        val dataSize = (0..3).sumOf { (bytes[40 + it].toInt() and 0xff) shl (8 * it) }
        check(dataSize == bytes.size - 44) { "the audio output was left open" }
    }
    val length get() = samples.size

    /** The amplitude of [hz] in the samples from [from] on, over [length] samples (Goertzel). */
    fun amplitude(hz: Double, from: Int, length: Int = block): Double {
        val coefficient = 2 * cos(2 * PI * hz / rate)
        var s1 = 0.0
        var s2 = 0.0
        for (i in from until minOf(from + length, samples.size)) {
            val s0 = samples[i] + coefficient * s1 - s2
            s2 = s1
            s1 = s0
        }
        return 2 * sqrt(s1 * s1 + s2 * s2 - coefficient * s1 * s2) / length
    }

    /**
     * Where chimes of [note] start: 20 ms blocks where the note's loudness rises sharply, more than
     * the neighbouring notes' (which a chime of theirs leaks into).
     */
    fun onsets(note: Int): List<Int> {
        val found = mutableListOf<Int>()
        val notes = (note - 1..note + 1).filter { it in 0..8 }
        var previous = notes.map { 0.0 }
        for (from in 0 until samples.size - block step block) {
            val loudness = notes.map { amplitude(noteHz(it), from) }
            val rises = loudness.indices.map { loudness[it] - previous[it] }
            val rise = rises[notes.indexOf(note)]
            if (rise > 0.03 && rise == rises.max() && (found.isEmpty() || from - found.last() > rate / 10)) found += from
            previous = loudness
        }
        return found
    }

    companion object {
        /** The synthesiser's scale: a major pentatonic from C5, note 0 the lowest. */
        fun noteHz(note: Int) = 523.25 * 2.0.pow(listOf(0, 2, 4, 7, 9, 12, 14, 16, 19)[note] / 12.0)
    }
}

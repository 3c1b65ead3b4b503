/*
 * Plays note 2 at full velocity, then note 6 at half, 300 ms apart, on a running AudioBridge, and
 * reads the WAV back after the engine stops.
 */
package com.sytevio.chimeball

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** AudioBridge as ChimeBallApp uses it, heard through the audio stand-in's recording. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioBridgeTest {
    @Test
    fun aTriggeredNoteSoundsAtItsOwnPitchAndLoudness() {
        val bridge = AudioBridge()
        bridge.startEngine()
        bridge.triggerNote(2, 1f)
        Thread.sleep(300)
        bridge.triggerNote(6, 0.5f)
        Thread.sleep(300)
        // Stopped before reading, because Recording refuses a WAV whose header data size does not
        // match its length.
        bridge.stopEngine()
        val recording = Recording()
        val (low, high) = listOf(2, 6).map { recording.onsets(it).single() }
        assertTrue(low < high)
        val lowLoudness = recording.amplitude(Recording.noteHz(2), low + 960)
        val highLoudness = recording.amplitude(Recording.noteHz(6), high + 960)
        // Half the velocity gives half the amplitude, within 0.1.
        assertEquals(0.5, highLoudness / lowLoudness, 0.1)
    }
}

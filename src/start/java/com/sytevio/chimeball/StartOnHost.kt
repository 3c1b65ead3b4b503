package com.sytevio.chimeball

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: Robolectric hosts MainActivity here, as a device would. It launches the activity,
 * lets it run three seconds of frames, saves what the screen shows to target/start/screen.png and
 * closes it. `mvn test -Dtest=StartOnHost` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartOnHost {
    @Test
    fun start() {
        // Frames wait for the clock, one each 16 ms, as a display's would.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(3000 / 16) {
            val next = System.nanoTime() + 16_000_000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // In step with the clock, so the audio output hears the game as it was played.
            while (System.nanoTime() < next) Thread.sleep(1)
        }
        val screen = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start").mkdirs()
        File("target/start/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        controller.pause().stop().destroy()
    }
}

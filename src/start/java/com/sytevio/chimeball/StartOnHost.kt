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
 * Robolectric as MainActivity's host, standing in for a device: it launches the activity, runs its
 * frames, shows what the screen shows and closes it.
 */
open class AppHost {
    protected val controller = run {
        // Frames wait for the clock, one each 16 ms, as a display's would.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        Robolectric.buildActivity(MainActivity::class.java).setup().also { frames(100) }
    }
    protected val window = controller.get().window.decorView
    private var closed = false

    /** Runs [ms] of frames in step with the clock, so the audio output hears the game as it is played. */
    fun frames(ms: Int) = repeat(ms / 16) {
        val next = System.nanoTime() + 16_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        while (System.nanoTime() < next) Thread.sleep(1)
    }

    fun shot(): Bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        .also { window.draw(Canvas(it)) }

    /**
     * Closes the activity once the audio output has played what was triggered. The frames after it
     * let Compose's frame dispatch finish, so that a next activity in this process gets its frames.
     */
    fun close() {
        if (closed) return
        closed = true
        Thread.sleep(300)
        controller.pause().stop().destroy()
        frames(100)
    }
}

/**
 * The start: `mvn test -Dtest=StartOnHost` launches MainActivity, lets it run three seconds of
 * frames, saves what the screen shows to target/start/screen.png and closes it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartOnHost {
    @Test
    fun start() {
        val host = AppHost()
        host.frames(3000)
        File("target/start").mkdirs()
        File("target/start/screen.png").outputStream().use { host.shot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        host.close()
    }
}

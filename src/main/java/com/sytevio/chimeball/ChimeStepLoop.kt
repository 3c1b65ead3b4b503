package com.sytevio.chimeball

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Steps through chime notes, triggering each snapped ball in sync.
 * Returns immediately unless [isPlaying] is true; otherwise loops until cancelled.
 */
suspend fun chimeStepLoop(
    physicsEngine: PhysicsEngine?,
    isPlaying: MutableState<Boolean>,
    currentStep: MutableIntState,
    audioBridge: AudioBridge,
) {
    if (!isPlaying.value) return
    // Steps run 1 to 4; 0 means playback hasn't started, so it begins at step 1.
    if (currentStep.intValue == 0) currentStep.intValue = 1

    while (true) {
        // Notch indices start at 0, so step 1 chimes balls snapped in notch 0.
        val visualStep = currentStep.intValue - 1
        physicsEngine?.balls?.forEach { ball ->
            val snapShelf = ball.snappedShelf
            val snapNotch = ball.snappedNotch
            if (snapNotch == visualStep && snapShelf != null) {
                audioBridge.triggerNote(8 - snapShelf, 0.8f)
            }
        }
        delay(500)
        // Wraps from 4 back to 1, so the four steps repeat every 2 seconds.
        currentStep.intValue = if (currentStep.intValue >= 4) 1 else currentStep.intValue + 1
    }
}

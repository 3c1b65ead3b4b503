/*
 * Stops the audio engine through the bridge when its Compose effect is disposed.
 */
package com.sytevio.chimeball

import androidx.compose.runtime.DisposableEffectResult

internal class AudioStopOnDispose(val audioBridge: AudioBridge) :
    DisposableEffectResult {
    override fun dispose() {
        audioBridge.stopEngine()
    }
}

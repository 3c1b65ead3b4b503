/*
 * Reports a single press-and-release as a hold: true on first touch down, then false when the
 * pointer lifts or the gesture is cancelled.
 */
package com.sytevio.chimeball

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.detectHoldGesture(
    onHoldStateChange: ((Boolean) -> Unit)?
) {
    awaitFirstDown()
    onHoldStateChange?.invoke(true)
    waitForUpOrCancellation()
    onHoldStateChange?.invoke(false)
}

package com.sytevio.chimeball

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.detectPressGesture(
    onClick: () -> Unit
) {
    awaitFirstDown()
    waitForUpOrCancellation()
    // The result is ignored, so a cancelled press still triggers onClick.
    onClick()
}

package com.sytevio.chimeball

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.detectPressGesture(
    onClick: () -> Unit
) {
    awaitFirstDown()
    // Only a press that ends in an up triggers onClick; a cancelled press does nothing.
    if (waitForUpOrCancellation() != null) onClick()
}

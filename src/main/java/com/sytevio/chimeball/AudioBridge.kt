/*
 * Exposes native audio calls from the chimeball library, which is loaded whenever an instance is
 * created.
 */
package com.sytevio.chimeball

class AudioBridge {
    external fun startEngine()
    external fun triggerNote(noteIndex: Int, velocity: Float)
    external fun stopEngine()
    init { System.loadLibrary("chimeball") }
}

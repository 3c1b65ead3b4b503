package com.sytevio.chimeball

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // The surface fills the whole window with the mint background, so ChimeBallApp
                // draws on top of it under the MaterialTheme.
                Surface(modifier = Modifier.fillMaxSize(), color = ColorMintBg) {
                    ChimeBallApp()
                }
            }
        }
    }
}

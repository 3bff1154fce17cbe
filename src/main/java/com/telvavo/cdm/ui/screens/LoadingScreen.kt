/*
 * Draws a centred column on black: an endless spinner or a progress ring, then the message text.
 * It keeps no state, so the caller moves the ring by composing it again with a new progress value.
 */
package com.telvavo.cdm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen message on black with a progress indicator; a given progress (0–100) is drawn as a
 * determinate indicator with its percentage.
 */
@Composable
fun LoadingScreen(message: String, progress: Int? = null) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        if (progress != null) {
            // The lambda form reads progress as a fraction, so 45 gives 0.45 of the ring. The
            // value is not clamped, so numbers outside 0–100 pass through as they are.
            CircularProgressIndicator(progress = { progress / 100f }, color = Color(0xFF4A90E2))
            Text(text = "$progress%", color = Color.White, fontSize = 16.sp)
        } else {
            CircularProgressIndicator(color = Color(0xFF4A90E2))
        }
        Text(text = message, color = Color(0xFFAAAAAA), fontSize = 18.sp)
    }
}

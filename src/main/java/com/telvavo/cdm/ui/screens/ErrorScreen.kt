/*
 * Renders an error as centred text in one full-screen column, with an optional Retry button below
 * it. The screen keeps no state of its own, so the caller's message and onRetry decide what it
 * shows and what Retry does.
 */
package com.telvavo.cdm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen error message on black. The Retry button is shown only when onRetry is given.
 */
@Composable
fun ErrorScreen(message: String, onRetry: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text(text = message, color = Color(0xFFFF6B6B), fontSize = 18.sp, textAlign = TextAlign.Center)
        // With a null onRetry only the message is laid out; otherwise the given function becomes
        // the button's onClick as it is, so each tap calls it once.
        if (onRetry != null) {
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4A90E2), contentColor = Color.White)
            ) {
                Text("Retry")
            }
        }
    }
}

/*
 * Shared styling: an accent color, a panel border color, the corner radius, and a modifier that
 * fills a shape with the panel background.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp

val chessGreen = Color(0xFF2E7D32)
val panelBorder = Color(0x40FFFFFF)
val uiCornerRadius = 16.dp

fun Modifier.glass(shape: Shape) = background(Color(0xCC1C2733), shape)

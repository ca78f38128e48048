package com.example.chessapp.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ui.theme.chessGreen

fun decodeImage(base64: String?) = runCatching { Base64.decode(base64, 0).let { BitmapFactory.decodeByteArray(it, 0, it.size).asImageBitmap() } }.getOrNull()

/** The picture clipped to a circle, or a plain circle without one. */
@Composable
fun AvatarCircle(avatarBase64: String?, size: Dp) {
    val image = remember(avatarBase64) { decodeImage(avatarBase64) }
    val modifier = Modifier.size(size).clip(CircleShape)
    if (image != null) Image(image, null, modifier, contentScale = ContentScale.Crop) else Box(modifier.background(chessGreen))
}

/*
 * Shows the start screen and switches to GameScreen while a game runs. Name and avatar are saved
 * to the same preferences file GameViewModel reads for its hello message. Images travel as Base64
 * text: the picker encodes them and decodeImage turns them back into bitmaps for avatars and chat.
 */
package com.example.chessapp.ui.screens

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.*
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.*
import androidx.lifecycle.ViewModelProvider
import com.example.chessapp.R
import com.example.chessapp.ui.components.*
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.viewmodel.GameMode.*
import com.example.chessapp.viewmodel.GameViewModel

/** The start screen: name, avatar, clock, modes. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this)[GameViewModel::class.java]
        // The file name must match the one GameViewModel opens, since it reads name, avatar,
        // identity and elo from it.
        val prefs = getSharedPreferences("chess", 0)
        setContent {
            MaterialTheme(darkColorScheme()) {
                var playing by remember { mutableStateOf(false) }
                var name by remember { mutableStateOf(prefs.getString("name", "Player")!!) }
                var avatar by remember { mutableStateOf(prefs.getString("avatar", null)) }
                var minutes by remember { mutableStateOf("") }
                var address by remember { mutableStateOf("") }
                val pickAvatar = rememberImagePicker { avatar = it; prefs.edit().putString("avatar", it).apply() }
                if (playing) GameScreen(viewModel, onExit = { playing = false }) else GlassScaffold(stringResource(R.string.app_name)) {
                    Row {
                        AvatarCircle(avatar, 48.dp)
                        GlassOutlinedButton(pickAvatar) { Text(stringResource(R.string.choose_avatar), color = Color.White) }
                    }
                    OutlinedTextField(name, { name = it; prefs.edit().putString("name", it).apply() }, label = { Text(stringResource(R.string.player_name)) })
                    // Only digits are kept. Empty or too long for an Int, toIntOrNull gives null
                    // and the game has no clock.
                    OutlinedTextField(minutes, { minutes = it.filter(Char::isDigit) }, label = { Text(stringResource(R.string.clock_minutes)) })
                    OutlinedTextField(address, { address = it.trim() }, label = { Text(stringResource(R.string.host_address)) })
                    // A null mode marks the join button: it starts network play with the address,
                    // while every other button passes null, which hosts in network mode.
                    for ((label, mode) in listOf(R.string.mode_vs_ai to VS_AI, R.string.mode_local to VS_PLAYER_LOCAL, R.string.host_lan to VS_PLAYER_NETWORK, R.string.join_lan to null)) {
                        GlassButton({ viewModel.startGame(mode ?: VS_PLAYER_NETWORK, minutes.toIntOrNull(), address.takeIf { mode == null }); playing = true }, Modifier.fillMaxWidth()) {
                            Text(stringResource(label))
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun rememberImagePicker(onPicked: (String) -> Unit): () -> Unit {
    val resolver = LocalContext.current.contentResolver
    val launcher = rememberLauncherForActivityResult(GetContent()) { uri ->
        uri?.let { resolver.openInputStream(it)?.use { input -> onPicked(Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)) } }
    }
    return { launcher.launch("image/*") }
}

/**
 * Any exception while decoding makes the result null, and callers then show no image.
 */
fun decodeImage(base64: String?) = runCatching { Base64.decode(base64, 0).let { BitmapFactory.decodeByteArray(it, 0, it.size).asImageBitmap() } }.getOrNull()

@Composable
fun AvatarCircle(avatarBase64: String?, size: Dp) {
    // Keyed on the string, so decoding reruns only when the avatar changes.
    val image = remember(avatarBase64) { decodeImage(avatarBase64) }
    val modifier = Modifier.size(size).clip(CircleShape)
    if (image != null) Image(image, null, modifier, contentScale = ContentScale.Crop) else Box(modifier.background(chessGreen))
}

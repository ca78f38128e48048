/*
 * Shared Compose building blocks: a scrolling titled screen, panel-styled cards, buttons and
 * dialogs, the board grid, and the promotion and chat dialogs. The board only draws a Board and
 * reports clicked square numbers. The dialogs pass choices out through callbacks and hold no game
 * state.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.*
import com.example.chessapp.ui.screens.*
import com.example.chessapp.ui.theme.*
import com.example.chessapp.viewmodel.ChatMessage

@Composable
fun GlassScaffold(title: String, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().background(Color(0xFF0F1720)).verticalScroll(rememberScrollState()).padding(16.dp),
    Arrangement.spacedBy(12.dp)
) {
    Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
    content()
}

/**
 * Background and border use the same rounded shape, so the border follows the corners.
 */
private fun Modifier.panel() = RoundedCornerShape(uiCornerRadius).let { glass(it).border(1.dp, panelBorder, it) }

@Composable
fun GlassCard(content: @Composable () -> Unit) = Box(Modifier.panel().padding(14.dp, 8.dp)) { content() }

@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    Button(onClick, modifier, colors = ButtonDefaults.buttonColors(chessGreen, Color.White), content = content)

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    OutlinedButton(onClick, modifier, enabled, border = BorderStroke(1.dp, panelBorder), content = content)

/**
 * The six white letters map to the first six glyphs and the six black letters to the last six.
 */
@Composable
private fun PieceText(piece: Char) = Text("♙♘♗♖♕♔♟♞♝♜♛♚"["PNBRQKpnbrqk".indexOf(piece)].toString(), color = Color.Black, fontSize = 28.sp)

/** Each square is tagged with its number. */
@Composable
fun ChessBoardView(
    board: Board,
    selectedSquare: Int?,
    legalTargets: Set<Int>,
    checkSquare: Int?,
    onSquareClick: (Int) -> Unit,
    lastMove: Move?,
    isFlipped: Boolean,
    isInputEnabled: Boolean
) = Column(Modifier.fillMaxWidth().aspectRatio(1f)) {
    for (row in 0..7) Row(Modifier.weight(1f)) {
        for (col in 0..7) {
            // Row 0 is drawn on top. Unflipped it is rank 8 with the a-file on the left (row 0,
            // col 0 gives 56); flipped it is rank 1 with the h-file on the left (gives 7).
            val square = if (isFlipped) row * 8 + 7 - col else 56 - row * 8 + col
            // Earlier branches win: check, then selection, then legal targets, then last move,
            // then the checker pattern, where rank + square has the parity of rank + file.
            val color = when (square) {
                checkSquare -> Color(0xFFE57373)
                selectedSquare -> Color(0xFFFFD54F)
                in legalTargets -> Color(0xFF64B5F6)
                lastMove?.from, lastMove?.to -> Color(0xFFCDDC39)
                else -> if ((square / 8 + square) % 2 == 0) Color(0xFFB58863) else Color(0xFFF0D9B5)
            }
            // The tag carries the square number for tests; clicks are off while input is disabled.
            Box(
                Modifier.weight(1f).fillMaxHeight().background(color).testTag("$square").clickable(isInputEnabled) { onSquareClick(square) },
                Alignment.Center
            ) { if (board[square] != '-') PieceText(board[square]) }
        }
    }
}

@Composable
private fun GlassDialog(title: Int, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) = Dialog(onDismiss) {
    Column(Modifier.panel().padding(20.dp), Arrangement.spacedBy(14.dp)) {
        Text(stringResource(title), color = Color.White, style = MaterialTheme.typography.titleLarge)
        content()
    }
}

@Composable
fun PromotionDialog(color: PieceColor, onSelect: (Char) -> Unit, onDismiss: () -> Unit) = GlassDialog(R.string.promotion_title, onDismiss) {
    Row {
        // The upper-case letter is passed whatever the color; apply gives it the mover's color.
        for (kind in "QRBN") GlassButton({ onSelect(kind) }) { PieceText(piece(kind, color)) }
    }
}

@Composable
fun ChatDialog(messages: List<ChatMessage>, onSend: (String) -> Unit, onSendImage: (String) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    val pickImage = rememberImagePicker(onSendImage)
    GlassDialog(R.string.chat_title, onDismiss) {
        Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
            for (message in messages) {
                message.text?.let { Text(it, color = if (message.fromMe) chessGreen else Color.White) }
                // A message with no image, or one that fails to decode, shows no picture.
                decodeImage(message.imageBase64)?.let { Image(it, null, Modifier.size(120.dp)) }
            }
        }
        OutlinedTextField(text, { text = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank text is not sent, but the field clears on every press.
            GlassButton({ if (text.isNotBlank()) onSend(text); text = "" }, Modifier.weight(1f)) { Text(stringResource(R.string.send)) }
            GlassOutlinedButton(pickImage, Modifier.weight(1f)) { Text(stringResource(R.string.send_image), color = Color.White) }
        }
    }
}

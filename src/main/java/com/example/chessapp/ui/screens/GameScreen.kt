/*
 * Renders one chess game from the view model's uiState flow. The scaffold column stacks a network
 * connection banner, the opponent's profile and trust warnings, the clocks, the board, the turn
 * line, network-only draw, resign and chat controls, and a leave button. Dialogs for promotion,
 * draw offers, chat, game over, a departed opponent and rematch offers are composed after the
 * scaffold, each gated by its own uiState field. Taps become calls on GameViewModel, which
 * publishes a new uiState and triggers recomposition; the screen itself keeps only whether the
 * chat dialog is open.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

/**
 * Every condition below is read from a single uiState snapshot, and the dialog gates are
 * independent, so more than one dialog can be composed in the same pass.
 */
@Composable
fun GameScreen(viewModel: GameViewModel, onExit: () -> Unit) {
    // collectAsState subscribes to the flow and recomposes the whole screen each time the view
    // model emits a new GameUiState.
    val uiState by viewModel.uiState.collectAsState()
    // Plain remember, not rememberSaveable, so the chat dialog closes again if the activity is
    // recreated or the screen leaves composition.
    var showChat by remember { mutableStateOf(false) }
    // This calls leaveNetworkGame before onExit in every mode, the game-over dialog's exit too. The
    // opponent-left dialog calls onExit directly: the opponent is gone already.
    val onLeave = { viewModel.leaveNetworkGame(); onExit() }

    GlassScaffold(title = stringResource(R.string.game_title)) {

        // This flag gates three things: the connection banner, the draw, resign and chat controls,
        // and the connection check that is part of board input.
        val isNetworkGame = uiState.mode == GameMode.VS_PLAYER_NETWORK
        val whiteLabel = stringResource(R.string.color_white)
        val blackLabel = stringResource(R.string.color_black)

        if (isNetworkGame) {
            when (uiState.connectionState) {
                ConnectionState.CONNECTING -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                        Text(
                            text = stringResource(R.string.connecting_to_opponent),
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // While the host address is still null the pending text is shown; once
                    // lanHostAddress is set it is formatted into the waiting message.
                    Text(
                        text = uiState.lanHostAddress
                            ?.let { stringResource(R.string.lan_waiting_address, it) }
                            ?: stringResource(R.string.lan_address_pending),
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                ConnectionState.FAILED -> {
                    Text(
                        text = stringResource(R.string.connection_failed),
                        color = Color(0xFFFF6B6B),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // A disconnect is only reported after the game has started; before that the
                // DISCONNECTED state shows no text at all.
                ConnectionState.DISCONNECTED -> {
                    if (uiState.gameStarted) {
                        Text(
                            text = stringResource(R.string.connection_lost),
                            color = Color(0xFFFF6B6B),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
                ConnectionState.CONNECTED -> Unit
            }
        }

        // The profile row appears only when opponentProfile is non-null, with a 32 dp avatar
        // beside the name and Elo line.
        uiState.opponentProfile?.let { opponent ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                AvatarCircle(opponent.avatarBase64, 32.dp)
                Column {
                    Text(opponent.name, color = Color.White, style = MaterialTheme.typography.titleSmall)
                    Text(
                        stringResource(R.string.friends_elo_value, opponent.elo),
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        // The untrusted warning takes precedence: if both flags are true, only the red
        // impersonation text is shown and the amber unverified note is skipped.
        if (uiState.opponentUntrusted) {
            Text(
                text = stringResource(R.string.trust_impersonation),
                color = Color(0xFFFF6B6B),
                style = MaterialTheme.typography.bodyMedium
            )
        } else if (uiState.opponentUnverified) {
            Text(
                text = stringResource(R.string.trust_unverified),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall
            )
        }

        if (uiState.reconnecting) {
            Text(
                text = stringResource(R.string.reconnecting_notice),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Black's chip sits on the left and White's on the right. A chip is highlighted only when
        // clock.running equals its color, so a running value matching neither color highlights
        // neither chip.
        uiState.clockState?.let { clock ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                ClockChip(label = blackLabel, millis = clock.blackMillis, highlighted = clock.running == PieceColor.BLACK)
                ClockChip(label = whiteLabel, millis = clock.whiteMillis, highlighted = clock.running == PieceColor.WHITE)
            }
        }

        // The check test is always made for the side to move, since only that side can be in
        // check. The king's square is then passed to the board for highlighting and reused below
        // for the check text.
        val inCheckSquare = if (ChessEngine.isInCheck(uiState.board, uiState.board.sideToMove)) {
            uiState.board.kingSquare(uiState.board.sideToMove)
        } else null

        // The board is shown flipped when the player has the black pieces.
        val isBoardFlipped = uiState.myColor == PieceColor.BLACK

        // Input is blocked when the game is over, while a promotion choice is pending, or in a
        // network game that is not CONNECTED (for example still CONNECTING). Whose turn it is and
        // aiThinking are not part of this flag.
        ChessBoardView(
            board = uiState.board,
            selectedSquare = uiState.selectedSquare,
            legalTargets = uiState.legalTargetsFromSelected,
            checkSquare = inCheckSquare,
            onSquareClick = { square -> viewModel.onSquareClicked(square) },
            lastMove = uiState.lastMove,
            isFlipped = isBoardFlipped,
            isInputEnabled = uiState.status == GameStatus.ONGOING
                && uiState.pendingPromotion == null
                && (!isNetworkGame || uiState.connectionState == ConnectionState.CONNECTED)
        )

        // The turn line and check notice appear only while the game is ongoing; a final position
        // is reported by the game-over dialog instead.
        if (uiState.status == GameStatus.ONGOING) {
            // Branch order matters. AI thinking wins first, and local two-player games name the
            // color to move. Otherwise sideToMove is compared with myColor: with myColor BLACK and
            // sideToMove WHITE the result is opponent_turn.
            val turnText = when {
                uiState.aiThinking -> stringResource(R.string.ai_thinking)
                uiState.mode == GameMode.VS_PLAYER_LOCAL ->
                    if (uiState.board.sideToMove == PieceColor.WHITE) stringResource(R.string.turn_white)
                    else stringResource(R.string.turn_black)
                uiState.board.sideToMove == uiState.myColor -> stringResource(R.string.your_turn)
                else -> stringResource(R.string.opponent_turn)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (uiState.aiThinking) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                }
                Text(
                    text = turnText,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // A non-null inCheckSquare is the same value computed above, so the check text and the
            // board highlight always agree.
            if (inCheckSquare != null) {
                Text(
                    text = stringResource(R.string.check_indicator),
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // Draw, resign and chat are offered only in network games that are still ongoing.
        if (isNetworkGame && uiState.status == GameStatus.ONGOING) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // Once the player has sent a draw offer, the button is disabled and relabelled as
                // waiting until drawOfferSentByMe turns false again.
                GlassOutlinedButton(
                    onClick = { viewModel.offerDraw() },
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.drawOfferSentByMe
                ) {
                    Text(
                        if (uiState.drawOfferSentByMe) stringResource(R.string.draw_offer_waiting)
                        else stringResource(R.string.offer_draw),
                        color = Color.White
                    )
                }
                // Resigning goes straight to the view model with no confirmation step.
                GlassOutlinedButton(
                    onClick = { viewModel.resign() },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.resign), color = Color(0xFFFF8A80))
                }
            }
            // The same tap that opens the chat dialog also marks the chat as read.
            ChatButton(
                unreadCount = uiState.unreadChatCount,
                onClick = { viewModel.markChatRead(); showChat = true }
            )
        }

        // The back button uses onLeave, so a network game is left before navigation happens.
        GlassButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.back_to_menu))
        }
    }

    // The promotion dialog uses sideToMove as its color because the pawn being promoted belongs to
    // the side still to move. Dismissing it cancels the promotion, and board input stays disabled
    // while pendingPromotion is set.
    uiState.pendingPromotion?.let {
        PromotionDialog(
            color = uiState.board.sideToMove,
            onSelect = { choice -> viewModel.choosePromotion(choice) },
            onDismiss = { viewModel.cancelPromotion() }
        )
    }

    // Dismissing this dialog counts as declining, because its onDismissRequest is wired to
    // onDecline.
    if (uiState.drawOfferFromOpponent) {
        IncomingDrawOfferDialog(
            onAccept = { viewModel.respondToDrawOffer(true) },
            onDecline = { viewModel.respondToDrawOffer(false) }
        )
    }

    // Closing the chat only resets showChat; sending text or images goes directly to the view
    // model through method references.
    if (showChat) {
        ChatDialog(
            messages = uiState.chatMessages,
            onSend = viewModel::sendChatMessage,
            onSendImage = viewModel::sendChatImage,
            onDismiss = { showChat = false }
        )
    }

    // The dialog is shown for every finished status. It is handed two rematch callbacks:
    // rematchVsAi, used only in VS_AI mode, and offerRematch, used only in network games.
    if (uiState.status != GameStatus.ONGOING) {
        GameOverDialog(
            status = uiState.status,
            state = uiState,
            onRematch = { viewModel.rematchVsAi() },
            onExit = onLeave,
            onOfferRematch = { viewModel.offerRematch() }
        )
    }

    // This dialog can be composed together with the game-over dialog; in that case the game-over
    // dialog hides its network rematch button because opponentLeft is true.
    if (uiState.opponentLeft) {
        OpponentLeftDialog(onExit = onExit)
    }

    // Dismissing the rematch offer dialog declines the offer, just like its decline button.
    if (uiState.rematchOfferFromOpponent) {
        RematchOfferDialog(
            onAccept = { viewModel.acceptRematch() },
            onDecline = { viewModel.declineRematch() }
        )
    }
}

/**
 * Informs that the opponent left the match and offers a return to the main menu.
 */
@Composable
private fun OpponentLeftDialog(onExit: () -> Unit) {
    val dialogShape = RoundedCornerShape(uiCornerRadius)
    // Tapping outside the dialog or pressing back exits the same way the button does.
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(dialogShape)
                .border(1.dp, panelBorder, dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.opponent_left_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.opponent_left_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.back_to_menu), color = Color.White)
            }
        }
    }
}

/** Asks the player to approve or decline a rematch offer from the opponent. */
@Composable
private fun RematchOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val dialogShape = RoundedCornerShape(uiCornerRadius)
    // Dismissing by tapping outside or pressing back is treated as a decline.
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(dialogShape)
                .border(1.dp, panelBorder, dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.rematch_offer_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.rematch_offer_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            GlassButton(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.accept))
            }
            GlassOutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.decline), color = Color.White)
            }
        }
    }
}

/**
 * The unread badge is a 20 dp circle drawn over the button's top-end corner because it is aligned
 * TopEnd inside the Box. It shows the full count as text, for example "3", and is omitted entirely
 * when the count is zero or less.
 */
@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        GlassOutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.chat_title), color = Color.White)
        }
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(chessGreen),
                contentAlignment = Alignment.Center
            ) {
                Text(unreadCount.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The accept and decline buttons share the row equally through weight(1f), and any dismissal
 * counts as a decline.
 */
@Composable
private fun IncomingDrawOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val dialogShape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(dialogShape)
                .border(1.dp, panelBorder, dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.draw_offer_received_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.draw_offer_received_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                GlassButton(onClick = onAccept, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.accept))
                }
                GlassOutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.decline), color = Color.White)
                }
            }
        }
    }
}

/**
 * Maps a finished status to a result text and offers a rematch action that depends on the game
 * mode. The call site passes uiState.status as status, so status and state.status are the same
 * value.
 */
@Composable
private fun GameOverDialog(
    status: GameStatus,
    state: GameUiState,
    onRematch: () -> Unit,
    onExit: () -> Unit,
    onOfferRematch: () -> Unit = {}
) {
    val whiteLabel = stringResource(R.string.color_white)
    val blackLabel = stringResource(R.string.color_black)
    val statusText = when (status) {
        GameStatus.CHECKMATE -> {
            // The side to move is the mated side, so the other color wins: with sideToMove WHITE
            // the text names Black as the winner.
            val winner = if (state.board.sideToMove == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.checkmate_winner, winner)
        }
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.TIMEOUT -> {
            // Only an exact WHITE match makes Black the winner; any other timedOutSide value,
            // including null, names White.
            val winner = if (state.timedOutSide == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.timeout_winner, winner)
        }
        GameStatus.RESIGNATION -> {
            // Resignation follows the same rule: resignedSide WHITE means Black wins, and anything
            // else names White.
            val winner = if (state.resignedSide == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.resignation_winner, winner)
        }
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // ONGOING returns before any dialog is composed; the caller already excludes this status,
        // so the branch only serves to make the when exhaustive.
        GameStatus.ONGOING -> return
    }
    // Dismissing calls onExit, which at the call site is onLeave, so tapping outside also leaves
    // the game.
    Dialog(onDismissRequest = onExit) {
        val dialogShape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(dialogShape)
                .border(1.dp, panelBorder, dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.game_over_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(text = statusText, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyLarge)
            // AI games get an immediate rematch button. Network games get an offer button only
            // while the opponent is still present, replaced by waiting text once the player's own
            // offer is out. Local two-player games get only the back button.
            if (state.mode == GameMode.VS_AI) {
                GlassButton(onClick = onRematch, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.rematch))
                }
            } else if (state.mode == GameMode.VS_PLAYER_NETWORK && !state.opponentLeft) {
                when {
                    state.rematchOfferedByMe -> Text(
                        stringResource(R.string.rematch_waiting),
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    else -> GlassButton(onClick = onOfferRematch, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.rematch))
                    }
                }
            }
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.back_to_menu), color = Color.White)
            }
        }
    }
}

@Composable
private fun ClockChip(label: String, millis: Long, highlighted: Boolean) {
    // Integer division drops the fractional second: 65_999 ms gives 65 s and "1:05". Minutes are
    // not wrapped into hours, so 10_800 s shows as "180:00". The infinity cutoff is 365 × 24 ×
    // 3600 = 31_536_000 seconds.
    val seconds = millis / 1000
    // Values of a year and more are treated as "no limit".
    val text = if (seconds >= 365 * 24 * 3600) {
        "$label: ∞"
    } else {
        "$label: %d:%02d".format(seconds / 60, seconds % 60)
    }
    // The running side's chip is drawn in full white with a larger title style; the idle side is
    // dimmed to 70 % alpha.
    GlassCard {
        Text(
            text = text,
            color = if (highlighted) Color.White else Color.White.copy(alpha = 0.7f),
            style = if (highlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
        )
    }
}

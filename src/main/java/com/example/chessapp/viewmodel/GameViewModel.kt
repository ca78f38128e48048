/*
 * Keeps a whole game in one StateFlow of GameUiState, changed through atomic updates. Board taps
 * go through onSquareClicked to play, which checks moves with ChessEngine and, against the
 * computer, works out the reply off the main thread. In network play the LanConnection callbacks
 * are relaunched on viewModelScope. Each local action goes through act, which sends the message
 * and feeds it to handle with mine set, so both peers run the same handler for every message. A
 * coroutine started in init counts down the clock of the side to move.
 */
package com.example.chessapp.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.*
import com.example.chessapp.engine.*
import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.engine.PieceColor.*
import com.example.chessapp.network.*
import com.example.chessapp.network.ConnectionState.*
import com.example.chessapp.viewmodel.GameMode.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import java.util.UUID

enum class GameMode { VS_AI, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK }

data class OpponentProfile(val name: String, val elo: Int, val avatarBase64: String?)

data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor?)

data class ChatMessage(val fromMe: Boolean, val text: String?, val imageBase64: String?)

data class GameUiState(
    val mode: GameMode = VS_PLAYER_LOCAL,
    val connectionState: ConnectionState = DISCONNECTED,
    val lanHostAddress: String? = null,
    val gameStarted: Boolean = false,
    val opponentProfile: OpponentProfile? = null,
    val opponentUntrusted: Boolean = false,
    val opponentUnverified: Boolean = false,
    val reconnecting: Boolean = false,
    val clockState: ClockState? = null,
    val board: Board = Board(),
    val myColor: PieceColor = WHITE,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: Set<Int> = emptySet(),
    val lastMove: Move? = null,
    val status: GameStatus = ONGOING,
    val pendingPromotion: Move? = null,
    val aiThinking: Boolean = false,
    val drawOfferSentByMe: Boolean = false,
    val drawOfferFromOpponent: Boolean = false,
    val unreadChatCount: Int = 0,
    val chatMessages: List<ChatMessage> = emptyList(),
    val timedOutSide: PieceColor? = null,
    val resignedSide: PieceColor? = null,
    val opponentLeft: Boolean = false,
    val rematchOfferedByMe: Boolean = false,
    val rematchOfferFromOpponent: Boolean = false
)

class GameViewModel(application: Application) : AndroidViewModel(application) {
    private val state = MutableStateFlow(GameUiState())
    val uiState = state.asStateFlow()
    private val prefs = application.getSharedPreferences("chess", 0)
    private var clockMinutes: Int? = null
    internal var link: LanConnection? = null

    /**
     * update may rerun the lambda if the state changed meanwhile, so lambdas must have no side
     * effects.
     */
    private fun set(change: GameUiState.() -> GameUiState) = state.update(change)

    init { // the clock of the side to move
        viewModelScope.launch {
            var last = SystemClock.elapsedRealtime()
            while (true) {
                delay(100)
                // Ticks about every 100 ms on the monotonic clock. last also advances during
                // pauses, so paused time is never charged later. Example: white at 60000 ms after
                // a 100 ms tick has 59900.
                val elapsed = SystemClock.elapsedRealtime() - last
                last += elapsed
                set {
                    val clock = clockState ?: return@set this
                    val side = board.sideToMove
                    // The clock stops once the game ends, and in network play while the peer is
                    // not connected.
                    if (status != ONGOING || mode == VS_PLAYER_NETWORK && connectionState != CONNECTED) return@set copy(clockState = clock.copy(running = null))
                    val left = maxOf(0, (if (side == WHITE) clock.whiteMillis else clock.blackMillis) - elapsed)
                    val next = (if (side == WHITE) clock.copy(whiteMillis = left) else clock.copy(blackMillis = left)).copy(running = side)
                    // maxOf keeps the time at zero or more; at zero the side to move loses on
                    // time.
                    copy(clockState = next, status = if (left > 0) ONGOING else TIMEOUT, timedOutSide = side.takeIf { left == 0L })
                }
            }
        }
    }

    /** In network play a null [joinAddress] hosts, as white. */
    fun startGame(mode: GameMode, minutes: Int?, joinAddress: String? = null) {
        // Sends leave on any previous link and closes it before the state is replaced; with no
        // link it only runs through handle.
        leaveNetworkGame()
        clockMinutes = minutes
        state.value = GameUiState(mode, if (mode == VS_PLAYER_NETWORK) CONNECTING else DISCONNECTED, clockState = clock(), myColor = if (joinAddress != null) BLACK else WHITE)
        // Only a joiner plays black. Callbacks arrive on the connection's threads, so each one is
        // relaunched on viewModelScope.
        if (mode == VS_PLAYER_NETWORK) link = LanConnection({ viewModelScope.launch { handle(it, false) } }, { viewModelScope.launch { onConnection(it) } }).apply {
            if (joinAddress != null) join(joinAddress) else host { address -> set { copy(lanHostAddress = address) } }
        }
    }

    private fun clock() = clockMinutes?.let { ClockState(it * 60_000L, it * 60_000L, WHITE) }

    /**
     * Keeps mode, connection, opponent, color, chat and the leave flag, and resets board, status,
     * selection, offers and clock. The first nine arguments follow GameUiState's field order.
     */
    private fun newGame() = set {
        GameUiState(
            mode, connectionState, lanHostAddress, gameStarted, opponentProfile, opponentUntrusted, opponentUnverified, reconnecting, clock(),
            myColor = myColor, unreadChatCount = unreadChatCount, chatMessages = chatMessages, opponentLeft = opponentLeft
        )
    }

    fun onSquareClicked(square: Int) = with(state.value) {
        // Ignored after the game ends, while the computer thinks, and outside local play when it
        // is not this player's turn.
        if (status != ONGOING || aiThinking || mode != VS_PLAYER_LOCAL && board.sideToMove != myColor) return
        // The -1 cannot match a target, because the target set is empty whenever nothing is
        // selected.
        val move = Move(selectedSquare ?: -1, square)
        val targets = ChessEngine.legalMoves(board).filter { it.from == square }.map { it.to }.toSet()
        // A click off the current targets selects again: a piece with moves becomes selected with
        // its targets, and any other square clears the selection. Example: e2 selects 12 with {20,
        // 28}, then e4 plays Move(12, 28).
        if (square !in legalTargetsFromSelected) set { copy(selectedSquare = square.takeIf { targets.any() }, legalTargetsFromSelected = targets) }
        else if (board[move.from] in "Pp" && square / 8 % 7 == 0) set { copy(pendingPromotion = move) }
        else play(move, true)
    }

    fun choosePromotion(piece: Char) = state.value.pendingPromotion?.let { play(it.copy(promotion = piece), true) }

    fun cancelPromotion() = set { copy(pendingPromotion = null, selectedSquare = null, legalTargetsFromSelected = emptySet()) }

    private fun play(move: Move, mine: Boolean) {
        val before = state.value
        // Rejects moves once the game has ended and any illegal move, including one received over
        // the network.
        if (before.status != ONGOING || move !in ChessEngine.legalMoves(before.board)) return
        val board = ChessEngine.apply(before.board, move)
        val status = ChessEngine.status(board)
        val thinking = mine && before.mode == VS_AI && status == ONGOING
        set {
            copy(
                board = board, lastMove = move, status = status, selectedSquare = null, legalTargetsFromSelected = emptySet(), pendingPromotion = null,
                aiThinking = thinking
            )
        }
        // Without a promotion the line ends in a space, so the receiver's fourth word is empty and
        // gives no letter.
        if (mine) link?.send("move ${move.from} ${move.to} ${move.promotion ?: ""}")
        if (thinking) viewModelScope.launch {
            // Non-null because status is ONGOING here, and status reports mate or stalemate
            // whenever no legal move exists.
            val answer = withContext(Dispatchers.Default) { ChessEngine.bestMove(board)!! }
            // The reply is dropped if the board object was replaced meanwhile, for example by a
            // rematch.
            if (state.value.board === board) play(answer, false)
        }
    }

    fun rematchVsAi() = newGame()

    private fun onConnection(connection: ConnectionState) {
        if (state.value.opponentLeft) return
        set { copy(connectionState = connection, reconnecting = connection == CONNECTING, gameStarted = gameStarted || connection == CONNECTED) }
        // A random identity is made once and kept in preferences.
        val identity = prefs.getString("identity", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("identity", it).apply() }
        // Sent on every connection, including reconnects. The name goes last so that the five-part
        // split in handle keeps any spaces in it; a missing avatar is sent as -.
        if (connection == CONNECTED) link?.send("hello ${prefs.getInt("elo", 1200)} $identity ${prefs.getString("avatar", null) ?: "-"} ${prefs.getString("name", "Player")}")
    }

    // The opponent's message, or one this side sends.
    private fun handle(message: String, mine: Boolean) {
        val words = message.split(" ", limit = 5)
        when (words[0]) {
            "hello" -> {
                // A known name with another identity is an impersonation.
                val (_, elo, identity, avatar, name) = words
                // The first identity seen for a name is stored. A first sighting counts as
                // unverified, and a later one with another identity as untrusted.
                val known = prefs.getString("known_$name", null)
                if (known == null) prefs.edit().putString("known_$name", identity).apply()
                set {
                    copy(
                        opponentProfile = OpponentProfile(name, elo.toInt(), avatar.takeIf { it != "-" }),
                        opponentUnverified = known == null, opponentUntrusted = known != null && known != identity
                    )
                }
            }
            "move" -> if (state.value.run { board.sideToMove != myColor }) play(Move(words[1].toInt(), words[2].toInt(), words[3].firstOrNull()), false)
            "draw_offer" -> set { copy(drawOfferSentByMe = mine, drawOfferFromOpponent = !mine) }
            "draw_reply" -> set { copy(drawOfferSentByMe = false, drawOfferFromOpponent = false, status = if (words[1].toBoolean()) DRAW_AGREEMENT else status) }
            "resign" -> set { copy(status = RESIGNATION, resignedSide = if (mine) myColor else myColor.opposite) }
            "chat", "image" -> set {
                // Everything after the first space is the payload, chat text or Base64 image. Only
                // incoming messages count as unread.
                val text = message.substringAfter(' ')
                copy(
                    chatMessages = chatMessages + ChatMessage(mine, text.takeIf { words[0] == "chat" }, text.takeIf { words[0] == "image" }),
                    unreadChatCount = unreadChatCount + if (mine) 0 else 1
                )
            }
            "rematch_offer" -> set { copy(rematchOfferedByMe = mine, rematchOfferFromOpponent = !mine) }
            "rematch_reply" -> if (words[1].toBoolean()) newGame() else set { copy(rematchOfferedByMe = false, rematchOfferFromOpponent = false) }
            "leave" -> {
                // Only a leave from the peer sets opponentLeft; either way the link is closed.
                set { copy(opponentLeft = !mine) }
                link?.close()
                link = null
            }
        }
    }

    private fun act(message: String) {
        // Sent first, then applied here with mine set. In local modes link is null, so only handle
        // runs.
        link?.send(message)
        handle(message, true)
    }

    fun offerDraw() = act("draw_offer")

    fun respondToDrawOffer(accept: Boolean) = act("draw_reply $accept")

    fun resign() = act("resign")

    /**
     * Newlines become spaces because each message must fit on one line.
     */
    fun sendChatMessage(text: String) = act("chat ${text.replace('\n', ' ')}")

    fun sendChatImage(imageBase64: String) = act("image $imageBase64")

    fun markChatRead() = set { copy(unreadChatCount = 0) }

    fun offerRematch() = act("rematch_offer")

    fun acceptRematch() = act("rematch_reply true")

    fun declineRematch() = act("rematch_reply false")

    fun leaveNetworkGame() = act("leave")
}

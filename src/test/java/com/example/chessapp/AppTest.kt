/*
 * Robolectric tests drive MainActivity through the Compose semantics trees of every window it
 * opens, finding nodes by text or test tag and invoking their click and text actions. A second
 * GameViewModel in the same process joins LAN games over localhost. ChessEngineTest checks the
 * engine directly, with moves written as square pairs and positions as FEN piece placement.
 */
@file:OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)

package com.example.chessapp

import android.os.Looper.getMainLooper
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.example.chessapp.engine.*
import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.engine.PieceColor.*
import com.example.chessapp.ui.screens.MainActivity
import com.example.chessapp.viewmodel.*
import kotlinx.coroutines.awaitCancellation
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import java.time.Duration

/**
 * Example: e4 gives 3 * 8 + 4 = 28.
 */
private fun sq(name: String) = (name[1] - '1') * 8 + (name[0] - 'a')

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val views = mutableListOf<ViewRootForTest>()

    init { // else a spinner's animation keeps the looper busy
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        }) }
        // Dialogs open windows of their own, so every root view is kept in order to search all of
        // them.
        ViewRootForTest.onViewCreatedCallback = { views += it }
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Goes through the provider, so it reads the same view model the activity uses.
    private val state get() = ViewModelProvider(activity)[GameViewModel::class.java].uiState.value
    // Built directly, so it has its own state and connection, but it shares the app's preferences
    // file with the host.
    private val joiner = GameViewModel(activity.application)
    private val other get() = joiner.uiState.value

    // Advances the paused main looper by 20 ms, running whatever falls due.
    private fun idle() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun nodes() = views.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    // The last node (a dialog's first) showing or tagged [text]; "" finds a text field.
    private fun find(text: String) = nodes().last { n ->
        n.config.getOrNull(SemanticsProperties.TestTag) == text || n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            text == "" && SemanticsActions.SetText in n.config
    }

    private fun click(text: String) = find(text).config[SemanticsActions.OnClick].action!!().also { idle() }

    private fun type(label: String, value: String) = find(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value)).also { idle() }

    // Spaces are stripped and each two-letter square is clicked by its tag. A pair that is no
    // legal move only changes or clears the selection.
    private fun tap(squares: String) = squares.replace(" ", "").chunked(2).forEach { click("${sq(it)}") }

    private fun await(condition: () -> Boolean) {
        // Polls up to 300 times, sleeping 50 ms between tries; on failure the visible texts are
        // printed.
        repeat(300) { idle(); if (condition()) return; Thread.sleep(50) }
        fail(texts().toString())
    }

    @Test
    fun localGames() {
        click("Two players here")
        // e7 then e4 is no move, so the second click only clears the selection; black then plays
        // f6 and the queen checks from h5.
        tap("e2e4 e7e4 f7f6 d1h5")
        assertTrue(texts().containsAll(listOf("Black to move", "Check!")))
        click("Back to menu")
        click("Two players here")
        tap("f2f3 e7e5 g2g4 d8h4")
        assertTrue("Checkmate: Black wins" in texts())
        click("Back to menu")
        click("Two players here")
        tap("a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 b8c6 b7a8")
        // Dismissing the promotion dialog leaves a8 unchanged; the pawn is then moved again and
        // the queen chosen.
        getLatestDialog().onBackPressed()
        assertEquals('r', state.board[sq("a8")])
        tap("b7a8")
        click("♕")
        assertEquals('Q', state.board[sq("a8")])
    }

    @Test
    fun computerAnswersAndTheClockRunsOut() {
        type("Clock minutes", "1")
        click("Play the computer")
        tap("e2")
        // Clicked without idling, so the computer's reply has not run yet and aiThinking can be
        // seen.
        find("${sq("e4")}").config[SemanticsActions.OnClick].action!!()
        assertTrue(state.aiThinking)
        await { "Your turn" in texts() && state.clockState?.running == WHITE }
        // White never moves, so 61 s of looper time uses up its one-minute clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue("Time out: Black wins" in texts())
        click("Rematch")
        assertEquals(Board(), state.board)
    }

    @Test
    fun lanGame() {
        type("Host address", "localhost")
        click("Join LAN game")
        // With no host, the single attempt made before any link fails.
        await { "Connection failed" in texts() }
        click("Back to menu")
        click("Host LAN game")
        await { texts().any { it.startsWith("Waiting at ") } }
        joiner.startGame(GameMode.VS_PLAYER_NETWORK, null, "localhost")
        await { "Elo 1200" in texts() && other.opponentProfile != null }
        // Both share preferences and the name, so whichever hello is handled first stores the name
        // and is unverified, and the second finds the same identity.
        assertTrue(state.opponentUnverified || other.opponentUnverified)
        tap("e2e4")
        await { other.board.sideToMove == BLACK }
        // The link drops; the joiner comes back as someone else.
        activity.getSharedPreferences("chess", 0).edit().putString("identity", "x").commit()
        // Changing the shared identity and closing the joiner's socket makes both sides reconnect.
        // The new hello carries another identity for a known name, so the host warns.
        joiner.link!!.socket!!.close()
        await { "Reconnecting…" in texts() }
        await { "Name used by another player!" in texts() }
        // The joiner plays black and answers e5 through its view model directly.
        joiner.onSquareClicked(sq("e7"))
        joiner.onSquareClicked(sq("e5"))
        await { state.board == other.board && "Your turn" in texts() }

        joiner.sendChatMessage("hi")
        joiner.sendChatImage("AAAA")
        // Two unread incoming messages show as a count of 2.
        await { "2" in texts() }
        click("Chat")
        assertTrue(state.unreadChatCount == 0 && "hi" in texts())
        // An empty label finds the text field of the chat dialog.
        type("", "hello")
        click("Send")
        await { other.chatMessages.last().text == "hello" && other.unreadChatCount == 1 }
        getLatestDialog().onBackPressed()

        // Draw, rematch and resignation each run through act on one side and handle on the other.
        joiner.offerDraw()
        await { "Draw offer" in texts() }
        click("Accept")
        await { other.status == DRAW_AGREEMENT && "Draw agreed" in texts() }
        click("Rematch")
        await { other.rematchOfferFromOpponent && "Rematch offered…" in texts() }
        joiner.acceptRematch()
        await { state.board == Board() }
        joiner.resign()
        // The joiner plays black, so its resignation means white wins.
        await { "Resigned: White wins" in texts() }
        click("Back to menu")
        await { other.opponentLeft && "Play the computer" in texts() }
    }
}

class ChessEngineTest {
    /**
     * Each word gives the source square from its first two letters and the target from the rest,
     * and must be legal before it is applied.
     */
    private fun play(moves: String, board: Board = Board()) = moves.split(" ").fold(board) { b, m ->
        Move(sq(m), sq(m.drop(2))).also { assertTrue(m, it in ChessEngine.legalMoves(b)) }.let { ChessEngine.apply(b, it) }
    }

    /**
     * Ranks are listed from 8 down, so they are reversed to start at a1, and each digit becomes
     * that many empty squares. Castling rights default to none.
     */
    private fun position(fen: String, castling: String = "") =
        Board(fen.split('/').reversed().joinToString("") { it.replace(Regex("\\d")) { d -> "-".repeat(d.value.toInt()) } }, castling = castling)

    private fun status(board: Board) = ChessEngine.status(board)

    @Test
    fun castling() {
        val open = position("r3k2r/8/8/8/8/8/8/R3K2R", "KQkq")
        val castlings = { b: Board -> ChessEngine.legalMoves(b).filter { it.from == sq("e1") && it.to in listOf(sq("g1"), sq("c1")) }.map { it.to } }
        assertEquals(listOf(sq("g1"), sq("c1")), castlings(open))
        assertEquals('R', play("e1g1", open)[sq("f1")])
        assertEquals(listOf(sq("c1")), castlings(position("r3kr2/8/8/8/8/8/8/R3K2R", "KQkq"))) // f1 attacked
        // The king going out and back loses white's rights for good.
        assertEquals(emptyList<Int>(), castlings(play("e1f1 e8d8 f1e1 d8e8", open)))
        // The rook leaving h1 drops K and landing on h8 drops k.
        assertEquals("Qq", play("h1h8", open).castling)
    }

    @Test
    fun enPassantOnlyRightAfterTheDoubleStep() {
        assertEquals('-', play("e2e4 a7a6 e4e5 d7d5 e5d6")[sq("d5")])
        assertFalse(Move(sq("e5"), sq("d6")) in ChessEngine.legalMoves(play("e2e4 a7a6 e4e5 d7d5 h2h3 h7h6")))
    }

    @Test
    fun draws() {
        assertEquals(STALEMATE, status(position("7k/5Q2/6K1/8/8/8/8/8").copy(sideToMove = BLACK)))
        // The knight move lifts the clock from 99 to 100; a pawn move resets it instead.
        assertEquals(DRAW_50_MOVES, status(play("g1f3", Board(halfMoveClock = 99))))
        assertEquals(ONGOING, status(play("e2e4", Board(halfMoveClock = 99))))
        // The start position seen a second time is no draw yet; the third time is.
        assertEquals(ONGOING, status(play("g1f3 g8f6 f3g1 f6g8")))
        assertEquals(DRAW_REPETITION, status(play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8")))
        // A lone bishop is not enough to mate; a rook is.
        assertEquals(DRAW_MATERIAL, status(position("k7/8/8/8/8/8/8/KB6")))
        assertEquals(ONGOING, status(position("k7/8/8/8/8/8/8/KR6")))
    }

    @Test
    fun computerTakesAFreeQueen() = assertEquals(Move(sq("d1"), sq("d5")), ChessEngine.bestMove(position("4k3/8/8/3q4/8/8/8/3RK3")))
}

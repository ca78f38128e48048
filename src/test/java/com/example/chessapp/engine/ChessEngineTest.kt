package com.example.chessapp.engine

import com.example.chessapp.engine.GameStatus.*
import org.junit.Assert.*
import org.junit.Test

class ChessEngineTest {
    private fun sq(name: String) = (name[1] - '1') * 8 + (name[0] - 'a')

    /** Plays "e2e4 e7e5 …", each move checked legal first. */
    private fun play(moves: String, board: Board = Board()) = moves.split(" ").fold(board) { b, m ->
        Move(sq(m), sq(m.drop(2))).also { assertTrue(m, it in ChessEngine.legalMoves(b)) }.let { ChessEngine.apply(b, it) }
    }

    /** A board from a FEN's piece placement. */
    private fun position(rows: String, side: PieceColor = PieceColor.WHITE, castling: String = "") =
        Board(pieces(rows.split('/').reversed().joinToString("") { it.replace(Regex("\\d")) { d -> "-".repeat(d.value.toInt()) } }), side, castling)

    private fun castlings(board: Board) = ChessEngine.legalMoves(board).filter { it.from == sq("e1") && it.to in listOf(sq("g1"), sq("c1")) }.map { it.to }

    @Test
    fun castling() {
        val open = position("r3k2r/8/8/8/8/8/8/R3K2R", castling = "KQkq")
        assertEquals(listOf(sq("g1"), sq("c1")), castlings(open))
        assertEquals(PieceType.ROOK, play("e1g1", open)[sq("f1")]?.type)
        // A rook on f8 guards f1: only the long side stays.
        assertEquals(listOf(sq("c1")), castlings(position("r3kr2/8/8/8/8/8/8/R3K2R", castling = "KQkq")))
        assertEquals(emptyList<Int>(), castlings(play("e1f1 e8d8 f1e1 d8e8", open)))
        assertEquals("Qq", play("h1h8", open).castling)
    }

    @Test
    fun enPassantOnlyRightAfterTheDoubleStep() {
        assertNull(play("e2e4 a7a6 e4e5 d7d5 e5d6")[sq("d5")])
        assertFalse(Move(sq("e5"), sq("d6")) in ChessEngine.legalMoves(play("e2e4 a7a6 e4e5 d7d5 h2h3 h7h6")))
    }

    @Test
    fun promotion() {
        val board = position("8/P6k/8/8/8/8/8/K7")
        assertEquals(4, ChessEngine.legalMoves(board).count { it.from == sq("a7") })
        assertEquals(PieceType.KNIGHT, ChessEngine.apply(board, Move(sq("a7"), sq("a8"), PieceType.KNIGHT))[sq("a8")]?.type)
    }

    @Test
    fun gameEnds() {
        assertEquals(CHECKMATE, ChessEngine.status(play("f2f3 e7e5 g2g4 d8h4")))
        assertEquals(STALEMATE, ChessEngine.status(position("7k/5Q2/6K1/8/8/8/8/8", PieceColor.BLACK)))
        assertEquals(DRAW_50_MOVES, ChessEngine.status(play("g1f3", Board(halfMoveClock = 99))))
        assertEquals(ONGOING, ChessEngine.status(play("e2e4", Board(halfMoveClock = 99))))
        assertEquals(ONGOING, ChessEngine.status(play("g1f3 g8f6 f3g1 f6g8")))
        assertEquals(DRAW_REPETITION, ChessEngine.status(play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8")))
        assertEquals(DRAW_MATERIAL, ChessEngine.status(position("k7/8/8/8/8/8/8/KB6")))
        assertEquals(ONGOING, ChessEngine.status(position("k7/8/8/8/8/8/8/KR6")))
    }

    @Test
    fun computerPlaysLegallyAndTakesAFreeQueen() {
        assertTrue(ChessAi.bestMove(Board()) in ChessEngine.legalMoves(Board()))
        assertEquals(Move(sq("d1"), sq("d5")), ChessAi.bestMove(position("4k3/8/8/3q4/8/8/8/3RK3")))
    }
}

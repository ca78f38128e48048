package com.example.chessapp.engine

import com.example.chessapp.engine.GameStatus.*
import org.junit.Assert.*
import org.junit.Test

class ChessEngineTest {
    private fun sq(name: String) = (name[1] - '1') * 8 + (name[0] - 'a')

    /** Plays "e2e4 e7e5 …" on [board], each move checked legal. */
    private fun play(moves: String, board: Board = Board()) = moves.split(" ").fold(board) { b, m ->
        Move(sq(m), sq(m.drop(2))).also { assertTrue(m, it in ChessEngine.legalMoves(b)) }.let { ChessEngine.apply(b, it) }
    }

    /** A board from a FEN's piece placement. */
    private fun position(fen: String, castling: String = "") =
        Board(pieces(fen.split('/').reversed().joinToString("") { it.replace(Regex("\\d")) { d -> "-".repeat(d.value.toInt()) } }), castling = castling)

    private fun status(board: Board) = ChessEngine.status(board)

    @Test
    fun castling() {
        val open = position("r3k2r/8/8/8/8/8/8/R3K2R", "KQkq")
        val castlings = { b: Board -> ChessEngine.legalMoves(b).filter { it.from == sq("e1") && it.to in listOf(sq("g1"), sq("c1")) }.map { it.to } }
        assertEquals(listOf(sq("g1"), sq("c1")), castlings(open))
        assertEquals(PieceType.ROOK, play("e1g1", open)[sq("f1")]?.type)
        assertEquals(listOf(sq("c1")), castlings(position("r3kr2/8/8/8/8/8/8/R3K2R", "KQkq"))) // f1 attacked
        assertEquals(emptyList<Int>(), castlings(play("e1f1 e8d8 f1e1 d8e8", open)))
        assertEquals("Qq", play("h1h8", open).castling)
    }

    @Test
    fun enPassantOnlyRightAfterTheDoubleStep() {
        assertNull(play("e2e4 a7a6 e4e5 d7d5 e5d6")[sq("d5")])
        assertFalse(Move(sq("e5"), sq("d6")) in ChessEngine.legalMoves(play("e2e4 a7a6 e4e5 d7d5 h2h3 h7h6")))
    }

    @Test
    fun draws() {
        assertEquals(STALEMATE, status(position("7k/5Q2/6K1/8/8/8/8/8").copy(sideToMove = PieceColor.BLACK)))
        assertEquals(DRAW_50_MOVES, status(play("g1f3", Board(halfMoveClock = 99))))
        assertEquals(ONGOING, status(play("e2e4", Board(halfMoveClock = 99))))
        assertEquals(ONGOING, status(play("g1f3 g8f6 f3g1 f6g8")))
        assertEquals(DRAW_REPETITION, status(play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8")))
        assertEquals(DRAW_MATERIAL, status(position("k7/8/8/8/8/8/8/KB6")))
        assertEquals(ONGOING, status(position("k7/8/8/8/8/8/8/KR6")))
    }

    @Test
    fun computerTakesAFreeQueen() {
        assertEquals(Move(sq("d1"), sq("d5")), ChessAi.bestMove(position("4k3/8/8/3q4/8/8/8/3RK3")))
    }
}

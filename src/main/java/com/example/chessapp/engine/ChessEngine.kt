/*
 * Holds a position as a 64-character piece string plus side to move, castling letters, en passant
 * square, half-move clock and earlier position keys. Every function returns a new value and
 * changes no board in place. legalMoves builds moves from step patterns, then drops each move
 * whose apply result leaves the mover in check through isAttacked. status and bestMove both build
 * on legalMoves, so each call generates the moves again.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.engine.PieceColor.*
import kotlin.math.abs

enum class PieceColor { WHITE, BLACK; val opposite get() = if (this == WHITE) BLACK else WHITE }

/** A piece is its kind's letter (PNBRQK), upper case for white. */
fun piece(kind: Char, color: PieceColor) = if (color == WHITE) kind.uppercaseChar() else kind.lowercaseChar()

/** Squares are 0..63: a1 = 0, h1 = 7, a8 = 56. */
data class Move(val from: Int, val to: Int, val promotion: Char? = null)

enum class GameStatus { ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT }

/** [history]: the positions before. */
data class Board(
    val squares: String = "RNBQKBNRPPPPPPPP" + "-".repeat(32) + "pppppppprnbqkbnr",
    val sideToMove: PieceColor = WHITE,
    val castling: String = "KQkq",
    val enPassant: Int? = null,
    val halfMoveClock: Int = 0,
    val history: List<String> = emptyList()
) {
    operator fun get(square: Int) = squares[square]
    fun colorAt(square: Int) = squares[square].let { if (it == '-') null else if (it.isUpperCase()) WHITE else BLACK }
    fun kingSquare(color: PieceColor) = squares.indexOf(piece('K', color))
    /**
     * Identifies a position for repetition; the clock and history are left out. apply appends the
     * previous board's key to history.
     */
    val key by lazy { "$squares$sideToMove$castling$enPassant" }
}

object ChessEngine {
    private val STRAIGHT = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val DIAGONAL = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    /**
     * Each kind maps to its directions and the most steps along each: knight and king step once,
     * sliders up to 7. rays stops at the board edge and after the first occupied square of either
     * color, so callers must filter out their own pieces.
     */
    private val MOVES = mapOf(
        'N' to (listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2) to 1),
        'B' to (DIAGONAL to 7), 'R' to (STRAIGHT to 7), 'Q' to (STRAIGHT + DIAGONAL to 7), 'K' to (STRAIGHT + DIAGONAL to 1)
    )

    // A ray a direction, ending on the first piece.
    private fun rays(board: Board, square: Int, directions: List<Pair<Int, Int>>, max: Int) = directions.map { (dx, dy) ->
        (1..max).map { square % 8 + dx * it to square / 8 + dy * it }.takeWhile { (f, r) -> f in 0..7 && r in 0..7 }.map { (f, r) -> r * 8 + f }
            .let { ray -> ray.take(ray.indexOfFirst { board[it] != '-' } + 1).ifEmpty { ray } }
    }

    private fun isAttacked(board: Board, square: Int, by: PieceColor): Boolean {
        // Looks outward from the square with each kind's own pattern and checks whether the first
        // piece met is that kind in the attacking color. Pawn steps are reversed: for a white
        // attacker the rank below is checked.
        val dy = if (by == WHITE) -1 else 1
        return (MOVES + ('P' to (listOf(-1 to dy, 1 to dy) to 1))).any { (kind, move) ->
            rays(board, square, move.first, move.second).any { it.lastOrNull()?.let(board::get) == piece(kind, by) }
        }
    }

    fun isInCheck(board: Board, color: PieceColor) = isAttacked(board, board.kingSquare(color), color.opposite)

    /**
     * Kingside needs f and g empty and e to g unattacked; queenside needs b to d empty and c to e
     * unattacked, counted from king - 4, the a-file of the king's rank. Yields the king's target,
     * e.g. 4 gives 6 or 2.
     */
    private fun castling(board: Board, king: Int) = listOf(Triple(2, 5..6, 4..6), Triple(-2, 1..3, 2..4)).filterIndexed { i, (_, empty, safe) ->
        piece("KQ"[i], board.sideToMove) in board.castling && empty.all { board[king - 4 + it] == '-' } &&
            safe.none { isAttacked(board, king - 4 + it, board.sideToMove.opposite) }
    }.map { king + it.first }

    fun legalMoves(board: Board): List<Move> = (0..63).filter { board.colorAt(it) == board.sideToMove }.flatMap { from ->
        val kind = board[from].uppercaseChar()
        val dy = if (board.sideToMove == WHITE) 1 else -1
        val targets = if (kind == 'P') {
            // Occupied forward squares are dropped, so a blocked pawn cannot jump. Ranks 1 and 6
            // allow two steps; for the other color the board edge cuts the second step. Diagonals
            // count only when occupied or equal to the en passant square.
            rays(board, from, listOf(0 to dy), if (from / 8 == 1 || from / 8 == 6) 2 else 1)[0].filter { board[it] == '-' } +
                rays(board, from, listOf(-1 to dy, 1 to dy), 1).flatten().filter { board[it] != '-' || it == board.enPassant }
        } else MOVES.getValue(kind).let { (directions, max) -> rays(board, from, directions, max).flatten() } + if (kind == 'K') castling(board, from) else emptyList()
        // Own pieces left in the rays are removed here. Reaching rank 0 or 7 gives four moves, one
        // per promotion letter.
        targets.filter { board.colorAt(it) != board.sideToMove }.flatMap { to ->
            if (kind == 'P' && to / 8 % 7 == 0) "QRBN".map { Move(from, to, it) } else listOf(Move(from, to))
        }
    }.filter { !isInCheck(apply(board, it), board.sideToMove) }

    fun apply(board: Board, move: Move): Board = with(move) {
        val squares = board.squares.toCharArray()
        val kind = board[from].uppercaseChar()
        squares[to] = promotion?.let { piece(it, board.sideToMove) } ?: board[from]
        squares[from] = '-'
        // Example: e5 (36) taking on d6 (43) clears 32 + 3 = 35, which is d5.
        if (kind == 'P' && to == board.enPassant) squares[from / 8 * 8 + to % 8] = '-'
        if (kind == 'K' && abs(to - from) == 2) {
            // Example: e1 to g1 moves h1's rook to (4 + 6) / 2 = 5, f1; e1 to c1 moves a1's rook
            // to 3, d1.
            val rook = if (to > from) from + 3 else from - 4
            squares[(from + to) / 2] = squares[rook]
            squares[rook] = '-'
        }
        // A king or rook moving, or a rook taken, ends those castling rights.
        val lost = mapOf(4 to "KQ", 0 to "Q", 7 to "K", 60 to "kq", 56 to "q", 63 to "k")
        // Example: e2 (12) to e4 (28) records 20. The clock resets on pawn moves and on captures,
        // read from the old board's target square.
        Board(
            String(squares), board.sideToMove.opposite, board.castling.filter { c -> listOf(from, to).none { lost[it]?.contains(c) == true } },
            ((from + to) / 2).takeIf { kind == 'P' && abs(to - from) == 16 },
            if (kind == 'P' || board[to] != '-') 0 else board.halfMoveClock + 1, board.history + board.key
        )
    }

    fun status(board: Board): GameStatus {
        val rest = board.squares.filter { it !in "-Kk" }
        return when {
            legalMoves(board).isEmpty() -> if (isInCheck(board, board.sideToMove)) CHECKMATE else STALEMATE
            board.halfMoveClock >= 100 -> DRAW_50_MOVES
            // Two earlier matches plus the current position make a third occurrence.
            board.history.count { it == board.key } >= 2 -> DRAW_REPETITION
            // Kings alone, or kings with one bishop or knight of either color.
            rest.uppercase() in listOf("", "B", "N") -> DRAW_MATERIAL
            else -> ONGOING
        }
    }

    /** The computer's move: the most material after the best answer. */
    fun bestMove(board: Board) = legalMoves(board).maxByOrNull { move ->
        val next = apply(board, move)
        // Scores a move by the reply worst for the mover, counting pawn 1, knight and bishop 3,
        // rook 5, queen 9, positive for the mover's pieces. With no reply, mate scores 1000 and
        // stalemate 0. Returns null when no moves exist.
        legalMoves(next).minOfOrNull { answer ->
            apply(next, answer).squares.sumOf { listOf(1, 3, 3, 5, 9).getOrElse("PNBRQ".indexOf(it.uppercaseChar())) { 0 } * if (it.isUpperCase() == (board.sideToMove == WHITE)) 1 else -1 }
        } ?: if (isInCheck(next, next.sideToMove)) 1000 else 0
    }
}

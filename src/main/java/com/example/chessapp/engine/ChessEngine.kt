package com.example.chessapp.engine

import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.engine.PieceColor.*
import com.example.chessapp.engine.PieceType.*
import kotlin.math.abs

enum class PieceColor { WHITE, BLACK; val opposite get() = if (this == WHITE) BLACK else WHITE }

enum class PieceType(val value: Int) { PAWN(1), KNIGHT(3), BISHOP(3), ROOK(5), QUEEN(9), KING(0) }

data class Piece(val type: PieceType, val color: PieceColor)

/** Squares are 0..63: a1 = 0, h1 = 7, a8 = 56. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null)

enum class GameStatus { ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT }

/** A letter a square from a1: "PNBRQK" white, lower case black, others empty. */
fun pieces(letters: String) = letters.map { c ->
    "PNBRQK".indexOf(c.uppercaseChar()).takeIf { it >= 0 }?.let { Piece(PieceType.entries[it], if (c.isUpperCase()) WHITE else BLACK) }
}

data class Board(
    val squares: List<Piece?> = pieces("RNBQKBNRPPPPPPPP" + "-".repeat(32) + "pppppppprnbqkbnr"),
    val sideToMove: PieceColor = WHITE,
    val castling: String = "KQkq",
    val enPassant: Int? = null,
    val halfMoveClock: Int = 0,
    val history: List<String> = emptyList()
) {
    operator fun get(square: Int) = squares[square]
    fun kingSquare(color: PieceColor) = squares.indexOf(Piece(KING, color))
    val key by lazy { "$squares$sideToMove$castling$enPassant" }
}

object ChessEngine {
    private val STRAIGHT = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val DIAGONAL = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    private val MOVES = mapOf(
        KNIGHT to (listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2) to 1),
        BISHOP to (DIAGONAL to 7), ROOK to (STRAIGHT to 7), QUEEN to (STRAIGHT + DIAGONAL to 7), KING to (STRAIGHT + DIAGONAL to 1)
    )

    /** A ray a direction: up to [max] squares, ending on the first piece. */
    private fun rays(board: Board, square: Int, directions: List<Pair<Int, Int>>, max: Int) = directions.map { (dx, dy) ->
        (1..max).map { square % 8 + dx * it to square / 8 + dy * it }.takeWhile { (f, r) -> f in 0..7 && r in 0..7 }.map { (f, r) -> r * 8 + f }
            .let { ray -> ray.take(ray.indexOfFirst { board[it] != null } + 1).ifEmpty { ray } }
    }

    private fun isAttacked(board: Board, square: Int, by: PieceColor): Boolean {
        val dy = if (by == WHITE) -1 else 1
        return (MOVES + (PAWN to (listOf(-1 to dy, 1 to dy) to 1))).any { (type, move) ->
            rays(board, square, move.first, move.second).any { it.lastOrNull()?.let(board::get) == Piece(type, by) }
        }
    }

    fun isInCheck(board: Board, color: PieceColor) = isAttacked(board, board.kingSquare(color), color.opposite)

    private fun castling(board: Board, king: Int) = listOf(Triple(2, 5..6, 4..6), Triple(-2, 1..3, 2..4)).filterIndexed { i, (_, empty, safe) ->
        (if (board.sideToMove == WHITE) "KQ" else "kq")[i] in board.castling && empty.all { board[king - 4 + it] == null } &&
            safe.none { isAttacked(board, king - 4 + it, board.sideToMove.opposite) }
    }.map { king + it.first }

    fun legalMoves(board: Board): List<Move> = (0..63).filter { board[it]?.color == board.sideToMove }.flatMap { from ->
        val type = board[from]!!.type
        val dy = if (board.sideToMove == WHITE) 1 else -1
        val targets = if (type == PAWN) {
            rays(board, from, listOf(0 to dy), if (from / 8 == 1 || from / 8 == 6) 2 else 1)[0].filter { board[it] == null } +
                rays(board, from, listOf(-1 to dy, 1 to dy), 1).flatten().filter { board[it] != null || it == board.enPassant }
        } else MOVES.getValue(type).let { (directions, max) -> rays(board, from, directions, max).flatten() } + if (type == KING) castling(board, from) else emptyList()
        targets.filter { board[it]?.color != board.sideToMove }.flatMap { to ->
            if (type == PAWN && to / 8 % 7 == 0) listOf(QUEEN, ROOK, BISHOP, KNIGHT).map { Move(from, to, it) } else listOf(Move(from, to))
        }
    }.filter { !isInCheck(apply(board, it), board.sideToMove) }

    fun apply(board: Board, move: Move): Board = with(move) {
        val squares = board.squares.toMutableList()
        val piece = squares[from]!!
        squares[to] = promotion?.let { Piece(it, piece.color) } ?: piece
        squares[from] = null
        if (piece.type == PAWN && to == board.enPassant) squares[from / 8 * 8 + to % 8] = null
        if (piece.type == KING && abs(to - from) == 2) {
            val rook = if (to > from) from + 3 else from - 4
            squares[(from + to) / 2] = squares[rook]
            squares[rook] = null
        }
        // A king or rook moving, or a rook taken, ends those castling rights.
        val lost = mapOf(4 to "KQ", 0 to "Q", 7 to "K", 60 to "kq", 56 to "q", 63 to "k")
        Board(
            squares, board.sideToMove.opposite, board.castling.filter { c -> listOf(from, to).none { lost[it]?.contains(c) == true } },
            ((from + to) / 2).takeIf { piece.type == PAWN && abs(to - from) == 16 },
            if (piece.type == PAWN || board[to] != null) 0 else board.halfMoveClock + 1, board.history + board.key
        )
    }

    fun status(board: Board): GameStatus {
        val rest = board.squares.filter { it != null && it.type != KING }
        return when {
            legalMoves(board).isEmpty() -> if (isInCheck(board, board.sideToMove)) CHECKMATE else STALEMATE
            board.halfMoveClock >= 100 -> DRAW_50_MOVES
            board.history.count { it == board.key } >= 2 -> DRAW_REPETITION
            rest.isEmpty() || rest.size == 1 && rest[0]!!.type in listOf(BISHOP, KNIGHT) -> DRAW_MATERIAL
            else -> ONGOING
        }
    }

    /** The computer's move: the most material after the opponent's best answer. */
    fun bestMove(board: Board) = legalMoves(board).maxByOrNull { move ->
        val next = apply(board, move)
        legalMoves(next).minOfOrNull { answer -> apply(next, answer).squares.sumOf { if (it == null) 0 else if (it.color == board.sideToMove) it.type.value else -it.type.value } }
            ?: if (isInCheck(next, next.sideToMove)) 1000 else 0
    }
}

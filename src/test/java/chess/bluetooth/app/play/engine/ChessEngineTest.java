/*
 * Unit tests for the chess engine, driven by small helpers. Squares are numbered rank * 8 + file,
 * play builds a board from the start or from a piece list and applies moves, and perft counts leaf
 * positions by making and unmaking every legal move. The tests cover move counts, full takeback,
 * castling, en passant, promotion, finding mate and draw reasons.
 */
package chess.bluetooth.app.play.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chess.bluetooth.app.play.engine.ChessEngine.Board;

import org.junit.Test;

public class ChessEngineTest {
    public static int sq(String name) {
        // a1 is 0, h1 is 7 and a2 is 8; for example e4 gives 3 * 8 + 4 = 28.
        return (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
    }

    static int move(Board board, String move) {
        return ChessEngine.encodeMove(board, sq(move), sq(move.substring(2)));
    }

    /** Plays moves ("e2e4 e7e5") from the start or from pieces ("Ke1 kh8", upper case for side 0). */
    static Board play(int side, String pieces, String moves) {
        Board board = ChessEngine.newBoard();
        if (pieces != null) {
            board.squares = new int[64];
            board.sideToMove = side;
            for (String piece : pieces.split(" ")) {
                // The letter's index modulo 6, plus 1, gives 1 to 6 for pawn to king, and lower
                // case adds 8; for example "qd8" gives 10 % 6 + 1 = 5, then 5 | 8 = 13.
                board.squares[sq(piece.substring(1))] = "PNBRQKpnbrqk".indexOf(piece.charAt(0)) % 6 + 1 | (piece.charAt(0) > 'Z' ? 8 : 0);
            }
        }
        // An empty move string becomes move 0, which make skips, so "" plays nothing.
        for (String move : moves.split(" ")) make(board, move.isEmpty() ? 0 : move(board, move));
        return board;
    }

    static void make(Board board, int move) {
        // The flags are read before the move is made, and each move gets its own UndoState.
        if (move != 0) board.makeMove(move, new Board.UndoState(), board.moveFlags(move));
    }

    static long perft(Board board, int depth) {
        if (depth == 0) return 1;
        long nodes = 0;
        // Unmaking right after each recursive call restores the position for the next sibling
        // move.
        for (int move : ChessEngine.legalMoves(board)) {
            make(board, move);
            nodes += perft(board, depth - 1);
            board.unmakeMove(move);
        }
        return nodes;
    }

    @Test
    public void gameIsPlayedAndTakenBack() {
        // 8902 is the well-known perft count at depth 3 from the initial position.
        assertEquals(8902, perft(ChessEngine.newBoard(), 3));
        Board board = play(0, null, "e2e4 d7d5 e4d5 g8f6 f1b5 c7c6 g1f3 c6b5 e1g1 b5b4 c2c4 b4c3");
        // After castling with e1g1 the rook stands on f1, and code 4 is a side-0 rook.
        assertEquals(4, board.squares[sq("f1")]);
        assertEquals("taken en passant", 0, board.squares[sq("c4")]);
        while (board.state.previous != null) board.unmakeMove(board.state.move);
        assertArrayEquals(ChessEngine.newBoard().squares, board.squares);
        assertEquals(ChessEngine.newBoard().state.key, board.key());
    }

    @Test
    public void castlingNeverPassesThroughCheck() {
        // The rook on f8 attacks f1, which the king passes when castling kingside; the queenside
        // path is not attacked.
        Board board = play(0, "Ke1 Rh1 Ra1 kb8 rf8", "");
        assertFalse(ChessEngine.targetsOf(board, sq("e1")).contains(sq("g1")));
        assertTrue(ChessEngine.targetsOf(board, sq("e1")).contains(sq("c1")));
        // Moving the a1 rook away and back loses queenside castling, although the pieces stand as
        // before.
        board = play(0, "Ke1 Rh1 Ra1 kb8 rf8", "a1a2 f8f7 a2a1 f7f8");
        assertFalse("the rook has moved", ChessEngine.targetsOf(board, sq("e1")).contains(sq("c1")));
    }

    @Test
    public void enPassantIsOnlyTheNextMove() {
        Board board = play(0, null, "e2e4 a7a6 e4e5 d7d5");
        assertTrue(ChessEngine.targetsOf(board, sq("e5")).contains(sq("d6")));
        // After one intervening pair of moves the en passant capture on d6 has lapsed.
        board = play(0, null, "e2e4 a7a6 e4e5 d7d5 h2h3 h7h6");
        assertFalse(ChessEngine.targetsOf(board, sq("e5")).contains(sq("d6")));
    }

    @Test
    public void promotionTakesThePickedPiece() {
        Board board = play(0, "Pa7 Ke1 kh8", "");
        // Bits 14 and 15 of the move hold its kind, and a7a8 must be marked PROMOTION.
        assertEquals(ChessEngine.PROMOTION, move(board, "a7a8") & 3 << 14);
        // The first square picks the piece: b8 gives no move, a6 gives a rook (4) for side 0, and
        // a2 gives a knight (2 | 8) for side 1.
        assertEquals(0, ChessEngine.promotionMove(0, sq("b8"), sq("a7"), sq("a8")));
        make(board, ChessEngine.promotionMove(0, sq("a6"), sq("a7"), sq("a8")));
        assertEquals(4, board.squares[sq("a8")]);
        board.unmakeMove(board.state.move);
        assertEquals(1, board.squares[sq("a7")]);
        board = play(1, "pb2 Na1 Ke8 kh8", "");
        make(board, ChessEngine.promotionMove(1, sq("a2"), sq("b2"), sq("a1")));
        assertEquals(2 | 8, board.squares[sq("a1")]);
    }

    @Test
    public void checkmateIsFoundAndTold() {
        Board board = play(0, null, "f2f3 e7e5 g2g4");
        // After f3, e5 and g4 the queen mates on h4, and a depth-3 search must find it.
        assertEquals(move(board, "d8h4"), ChessEngine.findBestMove(board, 3));
        make(board, move(board, "d8h4"));
        assertTrue(ChessEngine.isCheckmate(board));
        assertEquals(0, ChessEngine.drawReason(board));
        board = play(0, "Ke1 Rd1 qd8 kh8 pa7", "");
        // The rook takes the undefended queen on d8.
        assertEquals(move(board, "d1d8"), ChessEngine.findBestMove(board, 3));
    }

    @Test
    public void drawsAreTold() {
        // Codes as asserted here: 2 for stalemate, 4 for too little material, 1 for the fifty-move
        // rule and 3 for repetition.
        assertEquals(2, ChessEngine.drawReason(play(1, "kh8 Qg6 Ke1", "")));
        assertEquals(4, ChessEngine.drawReason(play(0, "Ke1 Nb1 kh8", "")));
        Board board = play(0, null, "g1f3 g8f6 f3g1 f6g8 g1f3");
        assertEquals(0, ChessEngine.drawReason(board));
        // A counter of 99, plus one more knight move, reaches 100 half-moves.
        board.state.rule50 = 99;
        make(board, move(board, "g8f6"));
        assertEquals(1, ChessEngine.drawReason(board));
        board.state.rule50 = 0;
        make(board, move(board, "f3g1"));
        make(board, move(board, "f6g8"));
        // The knights' second return brings the starting position back a third time.
        assertEquals(3, ChessEngine.drawReason(board));
    }
}

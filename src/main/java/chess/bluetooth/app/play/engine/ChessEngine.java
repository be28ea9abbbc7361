/*
 * Implements chess rules: it generates pseudo-legal moves, keeps only those that leave the mover's
 * king safe, detects mates and draws, and runs a fixed-depth material search. Board holds the
 * squares, the side to move and a chain of UndoState records. makeMove pushes a caller-supplied
 * record and unmakeMove pops the top one, so calls must pair in last-in-first-out order. That
 * chain is also the game history that repetition checks and moveList read. Each public helper
 * rebuilds the legal move list from scratch.
 */
package chess.bluetooth.app.play.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Chess rules and a search. Squares 0 (a1) to 63 (h8); pieces 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen,
 *  6 king, +8 for side 1; a move from << 6 | to, a promoted type less 2 in bits 12-13. */
public class ChessEngine {
    /**
     * Flags sit in bits 14-15 (0 normal, 1 promotion, 2 en passant, 3 castling) and moveFlags
     * reads them back. Example: e2e4 is 12 << 6 | 28 = 796 with flags 0.
     */
    public static final int PROMOTION = 1 << 14, EN_PASSANT = 2 << 14, CASTLING = 3 << 14;
    /** The promotion picker's pieces, from the target square back. */
    static final int[] PICKER = {5, 2, 4, 3};
    /**
     * Indexed by piece & 7. Empty squares and kings count 0, so the depth-0 sum in search is just
     * the material difference.
     */
    static final int[] VALUE = {0, 100, 300, 300, 500, 900, 0};
    /**
     * Pairs of (file, rank) steps. The first four pairs are orthogonal and the last four diagonal;
     * attacked and legalMoves rely on this split to tell rook lines from bishop lines.
     */
    static final int[] LINES = {1, 0, -1, 0, 0, 1, 0, -1, 1, 1, 1, -1, -1, 1, -1, -1};
    /**
     * The eight knight jumps, as (file, rank) pairs.
     */
    static final int[] JUMPS = {1, 2, 2, 1, 2, -1, 1, -2, -1, -2, -2, -1, -2, 1, -1, 2};
    /**
     * Mate scores are ply - MATE, and -2 * MATE lies below any reachable score, so it works as a
     * starting best.
     */
    static final int MATE = 100000;

    public static class Board {
        public int[] squares = new int[64];
        public int sideToMove;
        /**
         * Top of the undo chain. The starting state from newBoard has previous == null, which
         * marks the end for moveList and drawReason.
         */
        UndoState state = new UndoState();

        /**
         * One record per move: the rights, counters and key after the move, plus the captured
         * piece and move that unmakeMove needs.
         */
        public static class UndoState {
            int castling, enPassant = -1, rule50, captured, move;
            long key;
            UndoState previous;
        }

        public int moveFlags(int move) {
            return move >>> 14;
        }

        /**
         * The caller owns st, which becomes the new top state. Flags must equal move >>> 14, as
         * every caller shown passes.
         */
        public void makeMove(int move, UndoState st, int flags) {
            int from = move >> 6 & 63, to = move & 63, piece = squares[from];
            st.previous = state;
            st.move = move;
            st.captured = squares[to];
            // Rights end when a king or rook leaves its home square or a rook is taken there.
            // Example: a king move from 4 clears 3, so 15 becomes 12.
            st.castling = state.castling & ~rightsAt(from) & ~rightsAt(to);
            // The en passant square is the one skipped over. Example: e2e4 from 12 to 28 gives 20.
            st.enPassant = (piece & 7) == 1 && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
            // This reads squares[to] before it is overwritten below; pawn moves reset the counter
            // even when nothing is captured.
            st.rule50 = (piece & 7) == 1 || squares[to] != 0 ? 0 : state.rule50 + 1;
            squares[from] = 0;
            // A promotion stores type (bits 12-13) + 2, so 0-3 map to knight to queen, with the
            // mover's side bit.
            squares[to] = flags == 1 ? (move >> 12 & 3) + 2 | sideToMove << 3 : piece;
            if (flags == 2) {
                // The pawn taken en passant stands beside the from square, on the same file as to:
                // to ^ 8 flips one rank. Example: to 43 (d6) gives 35 (d5).
                st.captured = squares[to ^ 8];
                squares[to ^ 8] = 0;
            } else if (flags == 3) {
                // The rook comes from the h-file (to + 1) or the a-file (to - 2) and lands between
                // from and to. Example: 4 to 2 moves the rook from 0 to 3.
                squares[(from + to) / 2] = squares[to > from ? to + 1 : to - 2];
                squares[to > from ? to + 1 : to - 2] = 0;
            }
            sideToMove ^= 1;
            state = st;
            // This runs after side and state change, so the key describes the position after the
            // move.
            st.key = key();
        }

        /**
         * Only correct for the move on top of the chain. Rights, en passant, the counter and the
         * key come back by popping state.
         */
        public void unmakeMove(int move) {
            int from = move >> 6 & 63, to = move & 63, flags = move >>> 14;
            sideToMove ^= 1;
            // The side is toggled back first, so a promotion turns back into a pawn of the mover's
            // colour.
            squares[from] = flags == 1 ? 1 | sideToMove << 3 : squares[to];
            // The target of an en passant capture was empty; the taken pawn goes back on to ^ 8
            // below.
            squares[to] = flags == 2 ? 0 : state.captured;
            if (flags == 2) {
                squares[to ^ 8] = state.captured;
            } else if (flags == 3) {
                squares[to > from ? to + 1 : to - 2] = squares[(from + to) / 2];
                squares[(from + to) / 2] = 0;
            }
            state = state.previous;
        }

        /**
         * A rolling multiply hash over side, rights, en passant square and all 64 squares. It
         * wraps on overflow and is not unique; drawReason compares it for repetitions.
         */
        long key() {
            long key = sideToMove + state.castling * 2L + state.enPassant * 32L;
            for (int piece : squares) key = key * 16777619 + piece;
            return key;
        }
    }

    /** Castling rights ended by a move from or to here: 1, 2 side 0's king and queen side, 4, 8 side 1's. */
    static int rightsAt(int square) {
        // Example: a move to or from square 7 (h1) ends right 1, side 0's king-side castling.
        return square == 4 ? 3 : square == 60 ? 12 : square == 7 ? 1 : square == 0 ? 2 : square == 63 ? 4 : square == 56 ? 8 : 0;
    }

    public void init() {
        // the tables are constants
    }

    /**
     * Back rank order is rook, knight, bishop, queen, king, bishop, knight, rook; side 1's pieces
     * carry bit 8 (9 is its pawn). The starting key is stored so that the first position counts
     * toward repetitions.
     */
    public static Board newBoard() {
        Board board = new Board();
        int[] back = {4, 2, 3, 5, 6, 3, 2, 4};
        for (int file = 0; file < 8; file++) {
            board.squares[file] = back[file];
            board.squares[8 + file] = 1;
            board.squares[48 + file] = 9;
            board.squares[56 + file] = back[file] | 8;
        }
        board.state.castling = 15;
        board.state.key = board.key();
        return board;
    }

    /**
     * Returns -1 off the board, so rays and jumps never wrap across files. Example: step(7, 1, 0)
     * gives file 8, so -1.
     */
    static int step(int square, int df, int dr) {
        int file = (square & 7) + df, rank = (square >> 3) + dr;
        return file < 0 || file > 7 || rank < 0 || rank > 7 ? -1 : rank * 8 + file;
    }

    /**
     * Looks outward from the square along eight knight jumps and eight rays, stopping each ray at
     * its first piece. Orthogonal rays (i < 8) find rooks and diagonal rays find bishops; queens
     * count on any ray. Kings and pawns count only at distance 1. A pawn counts only on a diagonal
     * pointing back toward its own side, because side 0 pawns attack upward and so sit one rank
     * below the square.
     */
    static boolean attacked(Board board, int square, int by) {
        for (int i = 0; i < 16; i += 2) {
            int to = step(square, JUMPS[i], JUMPS[i + 1]);
            if (to >= 0 && board.squares[to] == (2 | by << 3)) return true;
            for (int n = 1, dx = LINES[i], dy = LINES[i + 1]; (to = step(square, dx * n, dy * n)) >= 0; n++) {
                int piece = board.squares[to], type = piece & 7;
                if (piece == 0) continue;
                if (piece >> 3 == by && (type == 5 || type == (i < 8 ? 4 : 3)
                        || n == 1 && (type == 6 || type == 1 && i >= 8 && dy == (by == 0 ? -1 : 1)))) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Requires the side's king to be on the board; otherwise the scan runs past square 63 and
     * throws.
     */
    static int king(Board board, int side) {
        int square = 0;
        while (board.squares[square] != (6 | side << 3)) square++;
        return square;
    }

    static boolean inCheck(Board board) {
        return attacked(board, king(board, board.sideToMove), board.sideToMove ^ 1);
    }

    /**
     * A pawn reaching the first or last rank expands into four moves, types 2-5 stored as type -
     * 2. Example: a7a8 to a queen is 48 << 6 | 56 | PROMOTION | 3 << 12.
     */
    static void add(List<Integer> moves, Board board, int from, int to) {
        if ((board.squares[from] & 7) == 1 && (to < 8 || to > 55)) {
            for (int type = 2; type <= 5; type++) moves.add(from << 6 | to | PROMOTION | type - 2 << 12);
        } else {
            moves.add(from << 6 | to);
        }
    }

    static List<Integer> legalMoves(Board board) {
        List<Integer> moves = new ArrayList<>(), legal = new ArrayList<>();
        // home is 0 or 56, the side's back rank. The right shift puts the side's king-side right
        // in bit 0 and its queen-side right in bit 1.
        int side = board.sideToMove, home = side * 56, rights = board.state.castling >> side * 2;
        for (int from = 0; from < 64; from++) {
            int piece = board.squares[from], type = piece & 7;
            if (piece == 0 || piece >> 3 != side) continue;
            if (type == 1) {
                // Pawns never stand on the last rank, so one stays on the board. A double push
                // needs the start rank and both squares empty.
                int dir = side == 0 ? 1 : -1, one = from + 8 * dir;
                if (board.squares[one] == 0) {
                    add(moves, board, from, one);
                    if (from >> 3 == (side == 0 ? 1 : 6) && board.squares[one + 8 * dir] == 0) add(moves, board, from, one + 8 * dir);
                }
                for (int df = -1; df <= 1; df += 2) {
                    int to = step(from, df, dir);
                    if (to >= 0 && board.squares[to] != 0 && board.squares[to] >> 3 != side) add(moves, board, from, to);
                    else if (to >= 0 && to == board.state.enPassant) moves.add(from << 6 | to | EN_PASSANT);
                }
                continue;
            }
            // Knights use all 16 JUMPS entries. Bishops take LINES from index 8 (diagonals) and
            // rooks up to index 8 (orthogonal). Queens and kings take all of them, and only types
            // 3-5 keep stepping.
            int[] d = type == 2 ? JUMPS : LINES;
            boolean slides = type >= 3 && type <= 5;
            for (int i = type == 3 ? 8 : 0; i < (type == 4 ? 8 : 16); i += 2) {
                for (int to = step(from, d[i], d[i + 1]); to >= 0; to = slides ? step(to, d[i], d[i + 1]) : -1) {
                    if (board.squares[to] != 0 && board.squares[to] >> 3 == side) break;
                    add(moves, board, from, to);
                    if (board.squares[to] != 0) break;
                }
            }
        }
        // Castling needs the king on its home square and not in check, and the crossed square not
        // attacked. The landing square is checked by the legality filter below.
        if (board.squares[home + 4] == (6 | side << 3) && !attacked(board, home + 4, side ^ 1)) {
            if ((rights & 1) != 0 && board.squares[home + 5] == 0 && board.squares[home + 6] == 0
                    && !attacked(board, home + 5, side ^ 1)) {
                moves.add((home + 4) << 6 | home + 6 | CASTLING);
            }
            if ((rights & 2) != 0 && board.squares[home + 3] == 0 && board.squares[home + 2] == 0
                    && board.squares[home + 1] == 0 && !attacked(board, home + 3, side ^ 1)) {
                moves.add((home + 4) << 6 | home + 2 | CASTLING);
            }
        }
        // Each candidate is played and taken back. king() is looked up after the move because the
        // king itself may have moved.
        for (int move : moves) {
            board.makeMove(move, new Board.UndoState(), move >>> 14);
            if (!attacked(board, king(board, side), side ^ 1)) legal.add(move);
            board.unmakeMove(move);
        }
        return legal;
    }

    public static Set<Integer> movableSquares(Board board) {
        Set<Integer> squares = new HashSet<>();
        for (int move : legalMoves(board)) squares.add(move >> 6 & 63);
        return squares;
    }

    /**
     * The four promotions of one pawn collapse into a single target square in the set.
     */
    public static Set<Integer> targetsOf(Board board, int square) {
        Set<Integer> squares = new HashSet<>();
        for (int move : legalMoves(board)) if ((move >> 6 & 63) == square) squares.add(move & 63);
        return squares;
    }

    /** A legal move between the squares; a promotion's piece comes from the picker. */
    public static int encodeMove(Board board, int from, int to) {
        // Only the from and to bits are compared, so a promotion returns its first entry, the
        // knight as add orders them; 0 means no such legal move.
        for (int move : legalMoves(board)) if ((move & 0xFFF) == (from << 6 | to)) return move;
        return 0;
    }

    /** The promotion that a tap on the picker shown from square to picks, or 0. */
    public static int promotionMove(int side, int tapped, int from, int to) {
        for (int i = 0; i < 4; i++) {
            if (tapped == to + i * (side == 0 ? -8 : 8)) return from << 6 | to | PROMOTION | PICKER[i] - 2 << 12;
        }
        return 0;
    }

    public static boolean isCheckmate(Board board) {
        return legalMoves(board).isEmpty() && inCheck(board);
    }

    /** 0 none, 1 fifty-move rule, 2 stalemate, 3 threefold repetition, 4 insufficient material. */
    public static int drawReason(Board board) {
        // Checkmate also leaves no moves; it returns 0 here because it is not a draw.
        if (legalMoves(board).isEmpty()) return inCheck(board) ? 0 : 2;
        // Counted in half-moves, so 100 means fifty moves by each side.
        if (board.state.rule50 >= 100) return 1;
        int seen = 0;
        // Counts earlier states whose key matches the current one; two earlier matches plus the
        // current position make three.
        for (Board.UndoState s = board.state.previous; s != null; s = s.previous) if (s.key == board.state.key) seen++;
        if (seen >= 2) return 3;
        int minors = 0;
        for (int piece : board.squares) {
            int type = piece & 7;
            if (type == 1 || type == 4 || type == 5) return 0;
            if (type == 2 || type == 3) minors++;
        }
        // Any pawn, rook or queen means play can go on. Otherwise fewer than two minors is a draw.
        // Example: king and bishop against king gives 1, so 4; two knights give 2, so 0.
        return minors < 2 ? 4 : 0;
    }

    public static int[] boardLayout(Board board) {
        return board.squares.clone();
    }

    /** The moves played: "e2e4 e7e5 ...". */
    public static String moveList(Board board) {
        String text = "";
        // Walks from the newest state back to the starting one and prepends each move. A promotion
        // appends "nbrq" indexed by bits 12-13, e.g. "e7e8q".
        for (Board.UndoState s = board.state; s.previous != null; s = s.previous) {
            text = name(s.move >> 6) + name(s.move) + (s.move >>> 14 == 1 ? "nbrq".charAt(s.move >> 12 & 3) : "") + " " + text;
        }
        return text.trim();
    }

    static String name(int square) {
        // & 63 strips flag bits when a caller passes move >> 6. Example: 12 gives "e2".
        return "" + (char) ('a' + (square & 7)) + ((square & 63) / 8 + 1);
    }

    /** The square of a king in check, or -1. */
    public static int checkState(Board board) {
        return inCheck(board) ? king(board, board.sideToMove) : -1;
    }

    /** The best move by material at this depth; 0 when there is none. */
    public static int findBestMove(Board board, int depth) {
        // This is the negamax root: each reply score is negated into the mover's view. Ties keep
        // the earlier move, and it returns 0 when no legal moves exist.
        int best = 0, bestScore = -2 * MATE;
        for (int move : legalMoves(board)) {
            board.makeMove(move, new Board.UndoState(), move >>> 14);
            int score = -search(board, depth - 1, 1);
            board.unmakeMove(move);
            if (score > bestScore) {
                bestScore = score;
                best = move;
            }
        }
        return best;
    }

    static int search(Board board, int depth, int ply) {
        int best = -2 * MATE;
        // At depth 0 only material counts; mates and stalemates are scored only at depths above
        // zero.
        if (depth == 0) {
            best = 0;
            for (int piece : board.squares) best += (piece >> 3 == board.sideToMove ? 1 : -1) * VALUE[piece & 7];
            return best;
        }
        List<Integer> moves = legalMoves(board);
        // Mated scores ply - MATE, so a mate at ply 2 scores -99998. A quicker mate is worse for
        // the loser and so is preferred by the winner. Stalemate scores 0.
        if (moves.isEmpty()) return inCheck(board) ? ply - MATE : 0;
        for (int move : moves) {
            board.makeMove(move, new Board.UndoState(), move >>> 14);
            best = Math.max(best, -search(board, depth - 1, ply + 1));
            board.unmakeMove(move);
        }
        return best;
    }
}

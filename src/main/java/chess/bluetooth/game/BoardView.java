/*
 * Holds a snapshot of what to display in volatile fields and redraws it every frame on the GL
 * thread. Each square is a coloured rectangle and each piece a centred square sized by its type. A
 * touch becomes a square index and disables input until a subclass task turns it back on, so one
 * tap is handled at a time. Names, moves and dialogs go to the UI thread. Subclasses supply the
 * board, tap routing, take back, rematch, computer play and turn start.
 */
package chess.bluetooth.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bluetoothomg.bchess.R;

import chess.bluetooth.app.play.engine.ChessEngine;

import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The board (a piece: a square, larger for a higher piece), names and moves, for host and joiner. */
public abstract class BoardView implements GLSurfaceView.Renderer, View.OnTouchListener {
    /**
     * Indexed by ChessEngine.drawReason; entry 0 is null because 0 means no draw.
     */
    static final String[] DRAWS = {null, "50 Move Rule!", "Stalemate!",
            "This position has repeated 3 times!", "Insufficient Material to Mate!"};
    public final Activity activity;
    public final GLSurfaceView glView;
    public volatile boolean surfaceReady;
    public volatile boolean inputEnabled;
    /** The index of this player's name. */
    public final int own;
    public volatile String[] names = {"", ""};
    public volatile String moves = "";
    /**
     * lastMove 0 means no highlight, since a1 to a1 is never a move. -1 or null in the other
     * fields clears that highlight.
     */
    public volatile int side, selected = -1, lastMove, checkSquare = -1, pickerSquare = -1;
    public volatile int[] layout = new int[64];
    public volatile Set<Integer> targets;

    BoardView(Activity activity, int side, int own) {
        this.activity = activity;
        this.side = side;
        this.own = own;
        activity.setContentView(R.layout.game);
        glView = activity.findViewById(R.id.board);
        // An OpenGL ES 2.0 context is needed for the GLES20 calls in the renderer.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(this);
        glView.setOnTouchListener(this);
        activity.findViewById(R.id.take_back).setOnClickListener(v -> takeBack());
        // the GL thread takes events from now on
        glView.queueEvent(() -> surfaceReady = true);
    }

    abstract ChessEngine.Board board();

    abstract void tap(int square);

    abstract void takeBack();

    abstract void rematch(boolean flag);

    abstract void playComputer();

    abstract void turnStart(boolean mine);

    public void setupBoard(String[] names, int side, int[] layout) {
        this.names = names.clone();
        this.side = side;
        show(layout, 0, "", -1);
    }

    /**
     * Every new position clears the selection, targets and picker.
     */
    void show(int[] layout, int lastMove, String moves, int checkSquare) {
        this.layout = layout;
        this.lastMove = lastMove;
        this.moves = moves;
        this.checkSquare = checkSquare;
        selected = -1;
        targets = null;
        pickerSquare = -1;
        showText();
    }

    /**
     * TextViews may only be changed on the UI thread, while this is reached from the GL and worker
     * threads.
     */
    void showText() {
        activity.runOnUiThread(() -> {
            ((TextView) activity.findViewById(R.id.opponent)).setText(names[1 - own]);
            ((TextView) activity.findViewById(R.id.player)).setText(names[own]);
            ((TextView) activity.findViewById(R.id.moves)).setText(moves);
        });
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public void showPromotionPicker(int square, boolean straight) {
        pickerSquare = square;
        // A shown picker turns input back on so the next tap can choose a piece; -1 hides the
        // picker.
        if (square >= 0) inputEnabled = true;
    }

    public void showGameOver(boolean flag, String title, String message) {
        dialog(title, message, R.string.rematch, (dialog, which) -> rematch(flag));
    }

    public void onConnectionLost() {
        dialog(activity.getString(R.string.connection_lost), null, R.string.play_cpu, (dialog, which) -> playComputer());
    }

    void dialog(String title, String message, int button, DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(button, listener).show());
    }

    /** Tells a draw or a checkmate; true when the game is over. */
    public boolean showEnd(ChessEngine.Board board, boolean flag, String mateTitle) {
        // Draws are checked first. Draws always pass flag true to the rematch button, and
        // checkmate passes the caller's flag.
        int reason = ChessEngine.drawReason(board);
        if (reason != 0) {
            showGameOver(true, "Draw!", DRAWS[reason]);
        } else if (ChessEngine.isCheckmate(board)) {
            showGameOver(flag, mateTitle, null);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each square's edge in pixels, taken from the shorter side, with the board anchored at
        // the top-left.
        int size = Math.min(v.getWidth(), v.getHeight()) / 8;
        if (event.getAction() == MotionEvent.ACTION_DOWN && inputEnabled && size > 0
                && event.getX() < 8 * size && event.getY() < 8 * size) {
            inputEnabled = false;
            // Row from the top times 8 plus column, then XOR 56 flips ranks for side 0 and XOR 7
            // flips files for side 1. Example: top-left is 0, giving 56 (a8) for side 0 and 7 (h1)
            // for side 1.
            tap(((int) event.getY() / size * 8 + (int) event.getX() / size) ^ (side == 0 ? 56 : 7));
        }
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // With scissor testing on, glClear paints only the rectangle fill sets.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // drawn to the view's size
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int width = glView.getWidth(), height = glView.getHeight();
        fill(0, 0, width, height, 0x303030);
        int size = Math.min(width, height) / 8;
        for (int square = 0; square < 64; square++) {
            // XOR undoes the onTouch mapping. GL's origin is bottom-left, so y counts down from
            // height. Example: side 0, square 0 (a1) gives cell 56, drawn at x 0, y 0.
            int cell = square ^ (side == 0 ? 56 : 7), x = cell % 8 * size, y = height - (cell / 8 + 1) * size;
            // (square / 8 + square) has the parity of rank + file, so a1 (0) gets the dark colour.
            int piece = layout[square], color = (square / 8 + square) % 2 == 0 ? 0x705030 : 0xB09060;
            // Only one highlight shows, in this order: selection, target, check, then last move.
            if (square == selected) {
                color = 0xE0C040;
            } else if (targets != null && targets.contains(square)) {
                color = 0x60B060;
            } else if (square == checkSquare) {
                color = 0xD03030;
            } else if (lastMove != 0 && (square == (lastMove & 63) || square == (lastMove >> 6 & 63))) {
                color = 0xA0A060;
            }
            // With from 0, promotionMove maps each square to the picker piece shown there;
            // non-zero marks one of the four picker squares.
            int pick = pickerSquare < 0 ? 0 : ChessEngine.promotionMove(side, square, 0, pickerSquare);
            if (pick != 0) {
                color = 0x4060C0;
                piece = (pick >> 12 & 3) + 2 | side << 3;
            }
            fill(x, y, size, size, color);
            // Size is (type + 2) / 10 of a square: 30% for a pawn, 80% for a king.
            int shape = size * ((piece & 7) + 2) / 10;
            if (piece != 0) fill(x + (size - shape) / 2, y + (size - shape) / 2, shape, shape, piece < 8 ? 0xF0F0F0 : 0x101010);
        }
    }

    static void fill(int x, int y, int width, int height, int rgb) {
        GLES20.glScissor(x, y, width, height);
        // rgb is 0xRRGGBB; each byte is scaled to 0..1.
        GLES20.glClearColor((rgb >> 16) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}

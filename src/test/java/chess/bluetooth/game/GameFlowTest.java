/*
 * Robolectric end-to-end tests that start two GameActivity screens, one hosting and one joining.
 * Their shadow Bluetooth sockets are joined by two threads that copy bytes each way. await polls a
 * condition while running the main looper, tap turns a square name into a touch on the board's GL
 * view, and play alternates taps between the joiner and the host. The tests cover the meeting,
 * mate by taps, promotion, draw, takeback, rematch, computer takeover after a lost connection, and
 * moves held back while a screen is paused.
 */
package chess.bluetooth.game;

import static chess.bluetooth.app.play.engine.ChessEngineTest.sq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bluetoothomg.bchess.GameActivity;
import com.bluetoothomg.bchess.R;
import com.bluetoothomg.bchess.ThisApp;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A host and a joiner started through the game screen, joined through Robolectric's Bluetooth sockets. */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {
    ActivityController<GameActivity> hostScreen, joinerScreen;
    GroupOwnerGame host;
    ClientGameController joiner;
    BluetoothSocket hostSocket, joinerSocket;

    /**
     * Polls up to 1000 times, each round taking 10 ms of looper time plus a 10 ms sleep. A null or
     * Boolean.FALSE result counts as not ready, and any other result is returned.
     */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 1000; i++) {
            // Idling the main looper lets the posted runOnUiThread work and UI events run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Carries what one socket writes to the other. */
    static void pump(BluetoothSocket from, BluetoothSocket to) {
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                // Copies chunk by chunk until the read returns 0 or less or throws, flushing each
                // chunk into the other socket's input.
                for (int n; (n = shadowOf(from).getOutputStreamSink().read(buffer)) > 0; shadowOf(to).getInputStreamFeeder().flush()) {
                    shadowOf(to).getInputStreamFeeder().write(buffer, 0, n);
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    @Before
    public void join() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        hostScreen = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("name", "Ann")).setup();
        // The first await waits for the host thread to start listening; deviceConnected then gives
        // the pending accept its socket.
        hostSocket = shadowOf(await(() -> hostScreen.get().serverSocket))
                .deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        host = await(() -> hostScreen.get().game);
        joinerScreen = Robolectric.buildActivity(GameActivity.class, new Intent()
                .putExtra("address", "AA:BB:CC:DD:EE:FF").putExtra("side", 0).putExtra("name", "Joe")).setup();
        ThisApp app = (ThisApp) RuntimeEnvironment.getApplication();
        // Both screens share one application, so the joiner's socket is found in the connection it
        // stored in ThisApp.
        joinerSocket = await(() -> app.connections.isEmpty() ? null : app.connections.get(0).socket);
        pump(hostSocket, joinerSocket);
        pump(joinerSocket, hostSocket);
        joiner = await(() -> joinerScreen.get().controller);
        // Setup ends only once the host is waiting for the remote side and idle, so each test
        // starts from a settled position.
        await(() -> host.awaitingRemote && host.idle);
    }

    /** Taps a square ("e2") where the player sees it: its own first rank at the bottom. */
    static void tap(BoardView view, String square) throws Exception {
        await(() -> view.inputEnabled);
        int file = square.charAt(0) - 'a', rank = square.charAt(1) - '1';
        // Each square is min(width, height) / 8 wide, and the tap lands at its centre.
        float size = Math.min(view.glView.getWidth(), view.glView.getHeight()) / 8;
        // Side 0 puts file a on the left and rank 1 on the bottom row (7); side 1 flips both. For
        // example e2 on side 0 gives x = 4.5, y = 6.5.
        float x = (view.side == 0 ? file : 7 - file) + 0.5f, y = (view.side == 0 ? 7 - rank : rank) + 0.5f;
        view.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * size, y * size, 0));
    }

    /** Plays moves ("e2e4") by taps, the joiner first. */
    void play(String moves) throws Exception {
        String[] list = moves.split(" ");
        for (int i = 0; i < list.length; i++) {
            // Even-numbered moves are the joiner's (side 0) and odd ones the host's (side 1).
            final BoardView view = i % 2 == 0 ? joiner.view : host.view;
            final int from = sq(list[i]);
            tap(view, list[i].substring(0, 2));
            // Waiting for the selection keeps the second tap from landing before the first one is
            // taken.
            await(() -> view.selected == from);
            tap(view, list[i].substring(2));
        }
    }

    static String titles() {
        StringBuilder titles = new StringBuilder();
        // Titles of every dialog shown so far, in order, each followed by ';'.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) titles.append(shadowOf((AlertDialog) dialog).getTitle()).append(';');
        return titles.toString();
    }

    @Test
    public void hostAndJoinerMeet() throws Exception {
        // The joiner asked for side 0, so the host plays side 1.
        assertEquals(1, host.playerSide);
        assertEquals("Joe", ((TextView) hostScreen.get().findViewById(R.id.opponent)).getText().toString());
    }

    @Test
    public void gameIsPlayedByTapsToCheckmate() throws Exception {
        tap(joiner.view, "e2");
        await(() -> joiner.view.targets != null && joiner.view.targets.contains(sq("e4")));
        // a6 is not a target of e2, so tapping it clears the selection to -1.
        tap(joiner.view, "a6");
        await(() -> joiner.view.selected == -1);
        play("f2f3 e7e5 g2g4 d8h4");
        // One dialog on each device: the host wins and the mated joiner loses.
        await(() -> titles().contains("You Win!") && titles().contains("You Lose!"));
        assertEquals("f2f3 e7e5 g2g4 d8h4", joiner.view.moves);
        assertEquals(sq("e1"), joiner.view.checkSquare);
    }

    @Test
    public void pawnIsPromotedThroughThePicker() throws Exception {
        // White's h-pawn takes on g5 and reaches g7 while black's h-pawn moves out of its way.
        play("h2h4 g7g5 h4g5 h7h5 g5g6 h5h4 g6g7 h4h3");
        tap(joiner.view, "g7");
        // Tapping h8 opens the picker instead of moving, and the tap on h7 picks a knight (2),
        // which must appear on both boards.
        tap(joiner.view, "h8");
        await(() -> joiner.view.pickerSquare == sq("h8"));
        tap(joiner.view, "h7");
        await(() -> host.view.layout[sq("h8")] == 2 && joiner.view.layout[sq("h8")] == 2);
    }

    @Test
    public void drawIsToldOnBothSides() throws Exception {
        play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8");
        // The start position comes back a third time, and each device must show exactly one Draw
        // dialog.
        await(() -> titles().equals("Draw!;Draw!;"));
    }

    @Test
    public void moveIsTakenBackOnBothBoards() throws Exception {
        play("e2e4");
        await(() -> host.view.inputEnabled);
        joinerScreen.get().findViewById(R.id.take_back).performClick();
        // Taking back restores e2 on both boards and gives the move back to the joiner, while the
        // host's input stays off.
        await(() -> host.view.layout[sq("e2")] == 1 && joiner.view.layout[sq("e2")] == 1 && joiner.view.inputEnabled);
        assertEquals(false, host.view.inputEnabled);
    }

    @Test
    public void rematchRestartsBothBoards() throws Exception {
        play("f2f3 e7e5 g2g4 d8h4");
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 13 is a side-1 queen (5 | 8), back on d8 once both players accept the rematch.
        await(() -> host.view.layout[sq("d8")] == 13 && joiner.view.layout[sq("d8")] == 13 && joiner.view.inputEnabled);
    }

    /** Cuts what reaches the socket, takes the computer that the screen offers and waits for its move. */
    static void playComputer(BluetoothSocket socket, BoardView view, int sideAfterItsMove) throws Exception {
        // Closing the feeder cuts all further input to this socket, and the screen then offers the
        // computer.
        shadowOf(socket).getInputStreamFeeder().close();
        await(() -> titles().contains("Connection lost"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the computer has moved for the lost opponent, the turn is back with this board's
        // player: 0 on the joiner's board, 1 on the host's.
        await(() -> view.board().sideToMove == sideAfterItsMove && view.inputEnabled);
        assertTrue(view.names[1 - view.own].endsWith("(CPU)"));
    }

    @Test
    public void computerAnswersTheJoinerAfterTheConnectionIsLost() throws Exception {
        play("e2e4");
        // Waiting until the host may move makes sure e2e4 arrived before the link is cut.
        await(() -> host.view.inputEnabled);
        playComputer(joinerSocket, joiner.view, 0);
    }

    @Test
    public void computerAnswersTheHostAfterTheConnectionIsLost() throws Exception {
        play("e2e4 e7e5");
        await(() -> joiner.view.inputEnabled);
        playComputer(hostSocket, host.view, 1);
    }

    @Test
    public void moveWaitsWhileTheScreenIsPaused() throws Exception {
        hostScreen.pause();
        play("e2e4");
        Thread.sleep(200);
        // While the host screen is paused, the joiner's move must not show on its board even after
        // 200 ms.
        assertEquals(0, host.view.layout[sq("e4")]);
        hostScreen.resume();
        // On resume the held move is shown and the host may reply.
        await(() -> host.view.layout[sq("e4")] == 1 && host.view.inputEnabled);
    }
}

/*
 * Runs the client side of a two-player game over a Bluetooth connection. A worker HandlerThread
 * owns the engine and board. The connection's read handler pulls GameMessage objects one at a time
 * and dispatches each by type to a worker task, and the write handler sends messages. The idle
 * flag serializes work: dispatch waits for the surface, idle and unpaused, clears idle, and the
 * posted task sets it again. Read or write failures are retried up to ten consecutive times before
 * the link is marked closed and the view is told once.
 */
package chess.bluetooth.game;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.bluetoothomg.bchess.ThisApp;

import chess.bluetooth.app.connection.BluetoothConnection;
import chess.bluetooth.app.play.engine.ChessEngine;
import chess.bluetooth.app.ads.AdManager;
import support.util.quota.QuotaHelper;

import java.util.Set;

/**
 * Fields are public so the task classes can change them directly from the worker, read and write
 * handlers.
 */
public class ClientGameController {
    public Activity activity;
    /**
     * Compared with gameState.sideToMove to decide whose turn it is; the host is given the other
     * side.
     */
    public int playerSide;
    public AdManager ads;

    public BluetoothConnection connection;
    public String[] names;
    /**
     * ready[0] is the local player's restart confirmation and ready[1] the remote player's; see
     * onPlayerReady.
     */
    public boolean[] ready;

    /**
     * Set when the link is declared lost, so view.onConnectionLost fires only once.
     */
    public boolean cpuFallback;
    /**
     * Set by CpuStartTask; ClientTurnEndTask then queues a CpuTurnTask after each local move.
     */
    public boolean remoteCpu;

    public ChessEngine engine;
    /**
     * Created by the constructor's first worker task, so it is null until that task runs; later
     * worker tasks run after it in queue order.
     */
    public ChessEngine.Board gameState;
    public ClientBoardView view;

    public HandlerThread worker;
    public Handler workerHandler;

    public boolean running;
    public boolean gameOver;
    /**
     * -1 means no square is selected.
     */
    public int selectedSquare;
    public Set<Integer> selectableSquares;

    public boolean movePending;
    public int targetSquare;
    public Set<Integer> legalTargets;
    public boolean paused;

    /**
     * [1] holds the latest applied move and [0] the one before it; both start at 0.
     */
    public int[] moveHistory;

    public boolean localTurn;
    /**
     * Counts consecutive failures and is shared by the read and write loops; any successful read
     * or write resets it to 0.
     */
    public int failCount;
    /**
     * Starts false here, so no message is dispatched until a task such as ClientInitTask sets it.
     */
    public boolean idle;

    public boolean canTakeBack;

    /**
     * The engine and first board are created asynchronously on the worker, while the names,
     * connection and view are set up on the calling thread.
     */
    public ClientGameController(Activity activity, int playerSide) {
        cpuFallback = false;
        remoteCpu = false;
        worker = new HandlerThread("AlgorithmHandlerThread");
        names = new String[2];
        ready = new boolean[2];
        gameOver = false;
        selectedSquare = -1;
        movePending = false;
        targetSquare = -1;
        paused = false;
        moveHistory = new int[]{0, 0};
        localTurn = false;
        failCount = 0;
        idle = false;
        canTakeBack = false;
        ads = new AdManager(activity,"ca-app-pub-0000000000000000/0000000001");

        this.activity = activity;
        running = true;
        this.playerSide = playerSide;

        // Starting the thread first gives it a Looper for the Handler to bind to.
        worker.start();
        workerHandler = new Handler(worker.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                engine = new ChessEngine();
                engine.init();
                gameState = ChessEngine.newBoard();
            }
        });
        // The local name comes from shared preferences and is empty if unset; the remote name
        // falls back to "Client" when the device name is null.
        names[0] = activity.getSharedPreferences("sharedPreferences_name",
                Context.MODE_PRIVATE).getString("sharedPreferences_name_username", "");
        connection = ((ThisApp) activity.getApplicationContext()).connections.get(0);
        names[1] = connection.deviceName == null ? "Client" : connection.deviceName;

        // The host is told to take the opposite side: playerSide 0 gives hostSide 1, and any other
        // value gives 0.
        int hostSide = 0;
        if (playerSide == 0) hostSide = 1;
        view = new ClientBoardView(this, activity, this.playerSide);
        // Type 1 carries both names and the host's side, with -1 for the move value.
        sendMessage(new GameMessage(1, names, hostSide, -1));

        receiveMessages();
    }

    /**
     * Reads one message per call and re-arms itself only after dispatching, so reads stay
     * sequential. The loop stops when running is false or the link is closed, and a null message
     * ends it without another read.
     */
    public void receiveMessages() {
        if (!running || !connection.connected) return;
        connection.readHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final GameMessage message = (GameMessage) connection.input.readObject();
                    if (!running || message == null) return;
                    failCount = 0;

                    // Dispatch is a separate runnable, so it can re-post itself every 10 ms until
                    // the surface is ready, the previous task has set idle and the game is
                    // unpaused.
                    connection.readHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // wait until the view is ready and no task is running
                            if (!view.surfaceReady || !idle || paused) {
                                if (running) {
                                    connection.readHandler.postDelayed(this, 10);
                                }
                                return;
                            }
                            // Idle is cleared before posting, so no second message starts a task
                            // until this one finishes.
                            idle = false;

                            switch (message.type) {
                                case 2:
                                    int move = message.value;
                                    workerHandler.post(new ApplyRemoteMoveTask(ClientGameController.this, move));
                                    break;
                                case 3:
                                    canTakeBack = false;
                                    workerHandler.post(new MoveReplyTask(ClientGameController.this));
                                    break;
                                case 4:
                                    workerHandler.post(new ClientGameEndTask(ClientGameController.this));
                                    break;
                                // Type 5 is the peer's restart confirmation; it is handled here on
                                // the read handler rather than on the worker.
                                case 5:
                                    onPlayerReady(message);
                                    break;
                            }
                            // The next read is armed only after this message has been handed off,
                            // which keeps messages in arrival order.
                            receiveMessages();
                        }
                    });
                } catch (Exception e) {
                    // Failures 1 through 10 retry the read; the eleventh marks the link closed and
                    // triggers the CPU fallback once.
                    if (running && failCount++ < 10) {
                        receiveMessages();
                    } else if (connection.connected) {
                        connection.connected = false;
                        if (running && !cpuFallback) {
                            cpuFallback = true;
                            view.onConnectionLost();
                        }
                    }
                }
            }
        });
    }

    /**
     * A null message records the local player's readiness and a non-null one the remote player's.
     * When both are set, the worker resets the flags, sends type 5 and queues ClientRestartTask.
     * If only the local player is ready, input is disabled while waiting.
     */
    public void onPlayerReady(GameMessage message) {
        if (message == null) {
            ready[0] = true;
        } else {
            ready[1] = true;
        }
        if (ready[0] && ready[1]) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reset before restarting, so the next round needs both confirmations again.
                    ready = new boolean[2];
                    sendMessage(new GameMessage(5, null, -1, -1));
                    workerHandler.post(new ClientRestartTask(ClientGameController.this));
                }
            });
        } else if (message == null) {
            view.setInputEnabled(false);
        }
    }

    /**
     * Plays the move on the engine board with a fresh undo record, then queues a ClientMoveEvent
     * on the GL thread carrying the resulting move list and check state. It is called from worker
     * tasks, which own gameState.
     */
    public void applyMove(boolean isLocal, int move) {
        // Example: history {a, b} with move c becomes {b, c}.
        moveHistory[0] = moveHistory[1];
        moveHistory[1] = move;
        gameState.makeMove(move, new ChessEngine.Board.UndoState(),
                gameState.moveFlags(move));
        view.glView.queueEvent(new ClientMoveEvent(view,
                isLocal,
                move,
                ChessEngine.moveList(gameState),
                ChessEngine.checkState(gameState)));
    }

    /**
     * Writes and flushes one message on the write handler. A failure re-posts the same message
     * until ten consecutive failures, after which the link is marked closed and the view is
     * notified once.
     */
    public void sendMessage(final GameMessage message) {
        if (!running || !connection.connected) return;
        connection.writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.output.writeObject(message);
                    connection.output.flush();
                    failCount = 0;
                } catch (Exception e) {
                    if (running && failCount++ < 10) {
                        sendMessage(message);
                    } else if (connection.connected) {
                        connection.connected = false;
                        if (running && !cpuFallback) {
                            cpuFallback = true;
                            view.onConnectionLost();
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing unless the ad manager allows a show. When renewQuota is set and no quota is
     * left, it requests renewal instead of showing the ad. The gameOver parameter shadows the
     * field and is only passed to the ad.
     */
    public void showAdAndProceed(boolean gameOver, boolean renewQuota) {
        if (ads.canShow()) {
            if (renewQuota && !QuotaHelper.hasQuota(activity)) {
                QuotaHelper.requestRenewal(activity);
            } else {
                ads.show(gameOver);
            }
        }
    }
}

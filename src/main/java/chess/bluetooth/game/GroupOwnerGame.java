/*
 * Runs the host side of a two-player game. A worker HandlerThread owns the engine and board, the
 * connection's read handler reads GameMessage objects one at a time and dispatches each by type to
 * a worker task, and the write handler sends messages. Idle starts true here, so the client's
 * opening type 1 message is dispatched as soon as the surface is ready; each task sets idle again
 * when done. Read and write failures retry up to ten consecutive times before the link is marked
 * closed.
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

public class GroupOwnerGame {
    public Activity activity;
    /**
     * Set to 1 in the constructor; compared with gameState.sideToMove to decide whose turn it is.
     */
    public int playerSide;
    public AdManager ads;

    public BluetoothConnection connection;
    public String[] names;

    /**
     * Set when the link is declared lost, so view.onConnectionLost fires only once.
     */
    public boolean cpuFallback = false;
    /**
     * Set by AiStartTask; GameEndCheckTask then judges each computed move.
     */
    public boolean cpuTakeover = false;

    public ChessEngine engine;
    public ChessEngine.Board gameState;
    public GroupBoardView view;

    public HandlerThread worker = new HandlerThread("AlgorithmHandlerThread");
    public Handler workerHandler;

    public boolean running;
    public boolean gameOver = false;
    public int selectedSquare = -1;
    public Set<Integer> legalTargets;

    public boolean movePending = false;
    public int targetSquare = -1;
    public Set<Integer> selectableSquares;

    public boolean paused = false;

    /**
     * [1] is the last applied move and [0] the one before; SendBoardStateTask uses both to undo
     * the last move.
     */
    public int[] moveHistory = {0, 0};

    public boolean localTurn = false;
    /**
     * Read by AiStartTask to choose between refreshing only the name and rebuilding the whole
     * board.
     */
    public boolean awaitingRemote = false;
    public int failCount = 0;
    /**
     * Starts true, unlike on the client, so the first message is dispatched without waiting for a
     * task.
     */
    public boolean idle = true;

    public boolean canTakeBack = false;

    /**
     * Engine and board creation is posted to the worker first, so tasks dispatched later on that
     * thread find gameState set.
     */
    public GroupOwnerGame(Activity activity) {
        ads = new AdManager(activity,"ca-app-pub-0000000000000000/0000000002");

        this.activity = activity;
        running = true;
        playerSide = 1;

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
        // names[0] starts as a fixed label and is the one AiStartTask tags with (CPU); names[1] is
        // the stored username, empty if unset.
        names = new String[]{"GroupOwner",
                activity.getSharedPreferences("sharedPreferences_name",
                        Context.MODE_PRIVATE).getString("sharedPreferences_name_username", "")
        };
        // Uses the application's owner connection rather than its connection list.
        connection = ((ThisApp) activity.getApplicationContext()).ownerConnection;
        view = new GroupBoardView(this, activity, playerSide);
        receiveMessages();
    }

    /**
     * Same one-read-at-a-time loop as on the client; a null message stops it without arming
     * another read.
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
                    // The dispatch step re-posts itself every 10 ms until the surface is ready, no
                    // task is pending and the game is unpaused.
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
                            // Idle is cleared before the task is posted, so a second message
                            // cannot start another task alongside it.
                            idle = false;

                            // Type 1 sets up the game from the client's opening message. Type 5
                            // restarts directly, because the client only sends it once both
                            // players have confirmed.
                            switch (message.type) {
                                case 1:
                                    workerHandler.post(new GroupInitTask(GroupOwnerGame.this, message));
                                    break;
                                case 2:
                                    int move = message.value;
                                    workerHandler.post(new GroupApplyRemoteMoveTask(GroupOwnerGame.this, move));
                                    break;
                                case 3:
                                    // Take-back is disabled before SendBoardStateTask undoes the
                                    // last move.
                                    canTakeBack = false;
                                    workerHandler.post(new SendBoardStateTask(GroupOwnerGame.this));
                                    break;
                                case 4:
                                    workerHandler.post(new GroupGameEndTask(GroupOwnerGame.this));
                                    break;
                                case 5:
                                    workerHandler.post(new GroupRestartTask(GroupOwnerGame.this));
                                    break;
                            }
                            // The next read is armed only after dispatch, which preserves message
                            // order.
                            receiveMessages();
                        }
                    });
                } catch (Exception e) {
                    // Failures 1 through 10 retry the read; the eleventh closes the link and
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
     * Shifts moveHistory (for example {a, b} plus c gives {b, c}) and plays the move with a fresh
     * undo record. It then queues a MoveEvent on the GL thread carrying the new move list and
     * check state.
     */
    public void applyMove(boolean isLocal, int move) {
        moveHistory[0] = moveHistory[1];
        moveHistory[1] = move;
        gameState.makeMove(move, new ChessEngine.Board.UndoState(),
                gameState.moveFlags(move));
        view.glView.queueEvent(new MoveEvent(view,
                isLocal,
                move,
                ChessEngine.moveList(gameState),
                ChessEngine.checkState(gameState)));
    }

    /**
     * Writes and flushes on the write handler. Each failure re-posts the same message until ten
     * consecutive failures, after which the link is marked closed and the view notified once.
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
     * Shows an ad only when the manager allows it. When renewQuota is set and no quota is left, it
     * asks for quota renewal instead.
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

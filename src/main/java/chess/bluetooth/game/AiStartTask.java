/*
 * Switches the host game to computer play for the opponent. It marks the takeover, tags the
 * opponent's name with (CPU) and updates the GL view, then queues a computed move on the worker
 * thread.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class AiStartTask implements Runnable {
    public final GroupOwnerGame game;
    public AiStartTask(GroupOwnerGame game) {
        this.game = game;
    }
    @Override
    public void run() {
        game.cpuTakeover = true;
        game.names[0] = game.names[0] + "(CPU)";

        // While a remote update is awaited, only the name label is refreshed; otherwise the whole
        // board is rebuilt from the current position.
        if (game.awaitingRemote) {
            game.view.glView.queueEvent(new NameEvent(game.view, game.names[0]));
        } else {
            game.view.setupBoard(game.names,
                    game.playerSide,
                    ChessEngine.boardLayout(game.gameState));
        }
        // Clearing localTurn sends a later GameEndCheckTask into its cpuTakeover branch, which
        // judges the computed move.
        game.canTakeBack = false;
        game.localTurn = false;
        game.workerHandler.post(new ComputeMoveTask(game));
    }
}

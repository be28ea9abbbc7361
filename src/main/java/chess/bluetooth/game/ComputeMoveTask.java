/*
 * Asks the engine for a best move in the host's current position and applies it as the opponent's
 * move. It is skipped while paused.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class ComputeMoveTask implements Runnable {
    public final GroupOwnerGame game;
    public ComputeMoveTask(GroupOwnerGame game) {
        this.game = game;
    }
    @Override
    public void run() {
        if (game.paused) return;
        int result = ChessEngine.findBestMove(game.gameState, 3);
        game.applyMove(false, result);
    }
}

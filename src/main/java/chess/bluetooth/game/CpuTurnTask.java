package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

/**
 * Plays the computer's turn: a 3-ply search on the shared board, whose result is applied as a
 * non-local move unless the game is paused.
 */
public class CpuTurnTask implements Runnable {
    public final ClientGameController controller;
    public CpuTurnTask(ClientGameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        if (controller.paused) return;
        int result = ChessEngine.findBestMove(controller.gameState, 3);
        controller.applyMove(false, result);
    }
}

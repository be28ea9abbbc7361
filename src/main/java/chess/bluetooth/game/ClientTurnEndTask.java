/*
 * Judges the position after a local move on the client. A draw reason ends the game with the
 * matching text, checkmate ends it as a win, and when the opponent is the CPU fallback a
 * CpuTurnTask is queued for its reply. Idle is set in every case so message dispatch resumes.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class ClientTurnEndTask implements Runnable {
    public final ClientGameController controller;
    public ClientTurnEndTask(ClientGameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        int result = ChessEngine.drawReason(controller.gameState);
        if (result != 0) {
            controller.gameOver = true;
            if (result == 1) {
                controller.view.showGameOver(true,"Draw!", "50 Move Rule!");
            } else if (result == 2) {
                controller.view.showGameOver(true,"Draw!", "Stalemate!");
            } else if (result == 3) {
                controller.view.showGameOver(true,"Draw!",
                        "This position has repeated 3 times!");
            } else if (result == 4) {
                controller.view.showGameOver(true,"Draw!",
                        "Insufficient Material to Mate!");
            }
        } else if (ChessEngine.isCheckmate(controller.gameState)) {
            controller.gameOver = true;
            controller.view.showGameOver(true,"You Win!", null);
        } else if (controller.remoteCpu) {
            controller.workerHandler.post(new CpuTurnTask(controller));
        }

        controller.idle = true;
    }
}

/*
 * Runs when the host sends type 4 and judges the position for the client. A nonzero draw reason
 * ends the game as a draw, checkmate ends it as a loss, and otherwise the movable squares are
 * computed and input is re-enabled. It then gives the turn to the local player and sets idle so
 * the next message can be dispatched.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class ClientGameEndTask implements Runnable {
    public final ClientGameController controller;
    public ClientGameEndTask(ClientGameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        // Draw is checked before checkmate. Codes 1 to 4 pick the dialog text, and any other
        // nonzero code ends the game without a dialog.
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
            controller.view.showGameOver(false,"You Lose!", null);
        } else {
            controller.selectedSquare = -1;
            controller.selectableSquares = ChessEngine.movableSquares(controller.gameState);
            controller.view.setInputEnabled(true);
        }
        controller.localTurn = true;
        controller.idle = true;
    }
}

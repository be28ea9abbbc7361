/*
 * Resets the client after both players confirm a restart. It clears game-over and take-back,
 * replaces the board with a fresh one and empties moveHistory. It then redraws the board and hands
 * the first move to whichever side the new board says is to move. It finishes by setting idle so
 * dispatch resumes.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class ClientRestartTask implements Runnable {
    public final ClientGameController controller;

    public ClientRestartTask(ClientGameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        controller.gameOver = false;
        controller.canTakeBack = false;
        controller.gameState = ChessEngine.newBoard();
        controller.moveHistory = new int[]{0, 0};

        controller.view.glView.queueEvent(new ClientSetupEvent(controller.view,
                controller.playerSide,
                ChessEngine.boardLayout(controller.gameState)));

        if (controller.playerSide == controller.gameState.sideToMove) {
            controller.localTurn = true;
            controller.selectedSquare = -1;
            controller.movePending = false;
            controller.selectableSquares = ChessEngine.movableSquares(controller.gameState);
            controller.view.setInputEnabled(true);
        } else {
            controller.localTurn = false;
        }
        controller.idle = true;
    }
}

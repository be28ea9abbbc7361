/*
 * Sets up the client's board on the GL thread and decides who moves first. If the local side is to
 * move, selection and pending promotion are cleared, movable squares computed and input enabled;
 * otherwise the turn is marked remote. Setting idle lets the controller start dispatching
 * messages.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class ClientInitTask implements Runnable {
    public final ClientGameController controller;
    public ClientInitTask(ClientGameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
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

package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

/** SquareTapTask for the joiner. */
public class ClientSquareTapTask implements Runnable {
    public final ClientGameController controller;
    public final int index;
    public ClientSquareTapTask(ClientGameController controller, int squareIndex) {
        this.controller = controller;
        this.index = squareIndex;
    }
    @Override
    public void run() {
        if (controller.paused) return;

        if (controller.selectedSquare == -1) {
            if (controller.selectableSquares.contains(index)) {
                controller.selectedSquare = index;
                controller.movePending = false;
                controller.legalTargets = ChessEngine.targetsOf(controller.gameState, controller.selectedSquare);
                controller.view.glView.queueEvent(new SelectionEvent(controller.view, controller.selectedSquare, controller.legalTargets));
            } else {
                controller.view.setInputEnabled(true);
            }
        } else if (controller.movePending) {
            controller.movePending = false;
            controller.view.showPromotionPicker(-1, true);
            // Taps off the four picker squares return 0, which drops the selection.
            int move = ChessEngine.promotionMove(controller.playerSide, index, controller.selectedSquare, controller.targetSquare);
            if (move != 0) {
                sendMove(move);
            } else {
                controller.selectedSquare = -1;
                controller.view.setInputEnabled(true);
            }
        } else if (controller.legalTargets.contains(index)) {
            int moveData = ChessEngine.encodeMove(controller.gameState, controller.selectedSquare, index);
            // Bits 14-15 equal to PROMOTION mean encodeMove matched a promotion (its knight
            // entry), so the piece must still be chosen.
            if ((moveData & 0b1100_0000_0000_0000) == ChessEngine.PROMOTION) {
                controller.movePending = true;
                controller.targetSquare = index;
                // straight is true for a push (distance 8) and false for a diagonal capture.
                controller.view.showPromotionPicker(index, controller.targetSquare-controller.selectedSquare == 8 || controller.selectedSquare-controller.targetSquare == 8);
            } else {
                sendMove(moveData);
            }
        } else {
            controller.selectedSquare = -1;
            controller.movePending = false;
            controller.view.showPromotionPicker(-1, true);
            controller.view.glView.queueEvent(new SelectionEvent(controller.view, -1, null));
            controller.view.setInputEnabled(true);
        }
    }

    /**
     * Input stays off while the move is sent as message type 2. Take back becomes allowed, and the
     * move is applied locally as the player's own.
     */
    void sendMove(int move) {
        controller.view.setInputEnabled(false);
        controller.sendMessage(new GameMessage(2, null, -1, move));
        controller.canTakeBack = true;
        controller.applyMove(true, move);
    }
}

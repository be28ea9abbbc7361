package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

/**
 * Takes back the joiner's move. It unmakes moveHistory[1], which must be the top of gameState's
 * undo chain, and packs a state array: 2 if this player is now to move (else 1), the undone move,
 * the earlier move, and the piece now on the undone move's target. That array goes to the GL
 * thread as a BoardStateEvent. The history then shifts so both entries hold the earlier move.
 */
public class MoveReplyTask implements Runnable {
    public final ClientGameController controller;
    public MoveReplyTask(ClientGameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        controller.gameState.unmakeMove(controller.moveHistory[1]);
        int[] state = new int[]{(controller.playerSide == controller.gameState.sideToMove) ? 2 : 1,
                controller.moveHistory[1],
                controller.moveHistory[0],
                controller.gameState.squares[controller.moveHistory[1] & 0b0011_1111]
        };
        controller.view.glView.queueEvent(new BoardStateEvent(controller.view,
                state,
                ChessEngine.moveList(controller.gameState),
                ChessEngine.checkState(controller.gameState)));
        controller.moveHistory[1] = controller.moveHistory[0];
    }
}

/*
 * BoardView for the joiner, showing its own name from index 0. Each hook either posts a task to
 * the controller's worker handler or changes controller flags, so game logic stays off the GL and
 * UI threads.
 */
package chess.bluetooth.game;

import android.app.Activity;

import chess.bluetooth.app.play.engine.ChessEngine;

public class ClientBoardView extends BoardView {
    public final ClientGameController controller;

    public ClientBoardView(ClientGameController controller, Activity activity, int side) {
        super(activity, side, 0);
        this.controller = controller;
    }

    @Override
    ChessEngine.Board board() {
        return controller.gameState;
    }

    @Override
    void tap(int square) {
        controller.workerHandler.post(new ClientSquareTapTask(controller, square));
    }

    @Override
    void takeBack() {
        // Take back is allowed once after this player's move, while the opponent is to move. It
        // sends message type 3 and then undoes the move locally in MoveReplyTask.
        if (controller.canTakeBack && !controller.gameOver && controller.gameState.sideToMove != controller.playerSide) {
            controller.canTakeBack = false;
            controller.sendMessage(new GameMessage(3, null, -1, -1));
            controller.workerHandler.post(new MoveReplyTask(controller));
        }
    }

    @Override
    void rematch(boolean flag) {
        controller.onPlayerReady(null);
        controller.showAdAndProceed(true, flag);
    }

    @Override
    void playComputer() {
        controller.workerHandler.post(new CpuStartTask(controller));
    }

    @Override
    void turnStart(boolean mine) {
        if (mine) {
            controller.workerHandler.post(new ClientGameEndTask(controller));
        } else {
            controller.idle = true;
        }
    }
}

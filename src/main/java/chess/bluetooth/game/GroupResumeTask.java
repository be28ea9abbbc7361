/*
 * Unpauses the host game. On the host's turn it recomputes movable squares and enables input;
 * otherwise it sets idle so waiting messages can be dispatched again. localTurn is left unchanged.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class GroupResumeTask implements Runnable {
    public final GroupOwnerGame game;
    public GroupResumeTask(GroupOwnerGame game) {
        this.game = game;
    }
    @Override
    public void run() {
        game.paused = false;
        if (game.playerSide == game.gameState.sideToMove) {
            game.selectedSquare = -1;
            game.selectableSquares = ChessEngine.movableSquares(game.gameState);
            game.view.setInputEnabled(true);
        } else {
            game.idle = true;
        }
    }
}

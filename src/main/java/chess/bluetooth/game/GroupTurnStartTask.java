/*
 * Hands the turn to whichever side the host's board says is to move. On the host's own turn it
 * clears selection and pending promotion, computes movable squares and enables input; otherwise it
 * marks the turn as remote. It then sets idle so dispatch resumes.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class GroupTurnStartTask implements Runnable {
    public final GroupOwnerGame game;
    public GroupTurnStartTask(GroupOwnerGame game) {
        this.game = game;
    }
    @Override
    public void run() {
        if (game.playerSide == game.gameState.sideToMove) {
            game.localTurn = true;
            game.selectedSquare = -1;
            game.movePending = false;
            game.selectableSquares = ChessEngine.movableSquares(game.gameState);
            game.view.setInputEnabled(true);
        } else {
            game.localTurn = false;
        }
        game.idle = true;
    }
}

/*
 * Starts a fresh host game when the client's type 5 arrives. It clears game-over and take-back,
 * replaces the board and history, and rebuilds the view with both names. If the host's side moves
 * first, it clears selection, computes movable squares and enables input. Setting idle at the end
 * lets the next message through.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class GroupRestartTask implements Runnable {
    public final GroupOwnerGame game;
    public GroupRestartTask(GroupOwnerGame game) {
        this.game = game;
    }
    @Override
    public void run() {
        game.gameOver = false;
        game.canTakeBack = false;
        game.gameState = ChessEngine.newBoard();
        game.moveHistory = new int[]{0, 0};

        game.view.setupBoard(game.names,
                game.playerSide,
                ChessEngine.boardLayout(game.gameState));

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

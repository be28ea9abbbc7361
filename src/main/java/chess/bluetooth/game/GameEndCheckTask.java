/*
 * Decides what follows a move in the host game, doing nothing while paused. On the local turn it
 * only queues a view refresh. After a computer move it ends the game on a draw reason or on
 * checkmate as a loss, or otherwise re-enables input with the movable squares; it then gives the
 * turn to the local player. With a live opponent it only sets idle.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class GameEndCheckTask implements Runnable {
    public final GroupOwnerGame game;
    public GameEndCheckTask(GroupOwnerGame game) {
        this.game = game;
    }
    @Override
    public void run() {
        if (game.paused) return;

        if (game.localTurn) {
            game.view.glView.queueEvent(new RefreshEvent(game.view));
        } else if (game.cpuTakeover) {
            // Same decoding as on the client: codes 1 to 4 pick the draw text, and any other
            // nonzero code shows no dialog.
            int result = ChessEngine.drawReason(game.gameState);
            if (result != 0) {
                game.gameOver = true;
                if (result == 1) {
                    game.view.showGameOver(true,"Draw!", "50 Move Rule!");
                } else if (result == 2) {
                    game.view.showGameOver(true,"Draw!", "Stalemate!");
                } else if (result == 3) {
                    game.view.showGameOver(true,"Draw!",
                            "This position has repeated 3 times!");
                } else if (result == 4) {
                    game.view.showGameOver(true,"Draw!",
                            "Insufficient Material to Mate!");
                }
            } else if (ChessEngine.isCheckmate(game.gameState)) {
                game.gameOver = true;
                game.view.showGameOver(false,"You Lose!", null);
            } else {
                game.selectedSquare = -1;
                game.selectableSquares = ChessEngine.movableSquares(game.gameState);
                game.view.setInputEnabled(true);
            }
            game.localTurn = true;
        } else {
            // Setting idle lets the next queued remote message be dispatched.
            game.idle = true;
        }
    }
}

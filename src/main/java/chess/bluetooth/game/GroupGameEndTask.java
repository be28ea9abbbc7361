package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

/**
 * Ends a turn on the host. If showEnd reports a draw or a mate (shown as "You Lose!" with rematch
 * flag false), the game is marked over. Otherwise the selection is cleared, the movable squares
 * are recomputed and input is enabled. Either way localTurn and idle are set.
 */
public class GroupGameEndTask implements Runnable {
    public final GroupOwnerGame game;
    public GroupGameEndTask(GroupOwnerGame game) {
        this.game = game;
    }
    @Override
    public void run() {
        if (game.view.showEnd(game.gameState, false, "You Lose!")) {
            game.gameOver = true;
        } else {
            game.selectedSquare = -1;
            game.selectableSquares = ChessEngine.movableSquares(game.gameState);
            game.view.setInputEnabled(true);
        }
        game.localTurn = true;
        game.idle = true;
    }
}

/*
 * Undoes the host's last move and queues a BoardStateEvent describing it, together with the move
 * list and check state of the restored position.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class SendBoardStateTask implements Runnable {
    public final GroupOwnerGame game;
    public SendBoardStateTask(GroupOwnerGame game) {
        this.game = game;
    }
    @Override
    public void run() {
        game.gameState.unmakeMove(game.moveHistory[1]);
        // state[0] is 2 when the host is to move after the undo and 1 otherwise. [1] is the undone
        // move and [2] the move before it. [3] is the content of the square given by the undone
        // move's low six bits (0 to 63).
        int[] state = new int[]{(game.playerSide == game.gameState.sideToMove)?
                2:1,
                game.moveHistory[1],
                game.moveHistory[0],
                game.gameState.squares[game.moveHistory[1]&0b0011_1111]
        };
        game.view.glView.queueEvent(new BoardStateEvent(game.view,
                state,
                ChessEngine.moveList(game.gameState),
                ChessEngine.checkState(game.gameState)));
        // Drops the undone move from history, so [1] now names the move that is last on the board.
        game.moveHistory[1] = game.moveHistory[0];
    }
}

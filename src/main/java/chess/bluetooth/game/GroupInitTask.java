package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

/**
 * Handles the setup message on the host. It stores the peer's name in slot 0 and takes hostSide as
 * this player's side, so message.names must not be null. It then draws the current layout, sets
 * awaitingRemote, and posts GroupTurnStartTask.
 */
public class GroupInitTask implements Runnable {
    public final GroupOwnerGame game;
    public final GameMessage message;
    public GroupInitTask(GroupOwnerGame game, GameMessage message) {
        this.game = game;
        this.message = message;
    }
    @Override
    public void run() {
        game.names[0] = message.names[0];
        game.playerSide = message.hostSide;
        game.view.setupBoard(game.names,
                game.playerSide,
                ChessEngine.boardLayout(game.gameState));
        game.awaitingRemote = true;
        game.workerHandler.post(new GroupTurnStartTask(game));
    }
}

package chess.bluetooth.game;

import android.app.Activity;

import chess.bluetooth.app.play.engine.ChessEngine;

/**
 * BoardView for the host, showing its own name from index 1. Each hook posts to the game's worker
 * handler or sends a message. Take back sends type 3 and then SendBoardStateTask. Rematch sends
 * type 5, and turn start posts GroupTurnStartTask whichever side is to move.
 */
public class GroupBoardView extends BoardView {
    public final GroupOwnerGame game;

    public GroupBoardView(GroupOwnerGame game, Activity activity, int side) {
        super(activity, side, 1);
        this.game = game;
    }

    @Override
    ChessEngine.Board board() {
        return game.gameState;
    }

    @Override
    void tap(int square) {
        game.workerHandler.post(new SquareTapTask(game, square));
    }

    @Override
    void takeBack() {
        // Take back is allowed once after this player's move, while the opponent is to move.
        if (game.canTakeBack && !game.gameOver && game.gameState.sideToMove != game.playerSide) {
            game.canTakeBack = false;
            game.sendMessage(new GameMessage(3, null, -1, -1));
            game.workerHandler.post(new SendBoardStateTask(game));
        }
    }

    @Override
    void rematch(boolean flag) {
        game.sendMessage(new GameMessage(5, null, -1, -1));
        game.showAdAndProceed(true, flag);
    }

    @Override
    void playComputer() {
        game.workerHandler.post(new AiStartTask(game));
    }

    @Override
    void turnStart(boolean mine) {
        game.workerHandler.post(new GroupTurnStartTask(game));
    }
}

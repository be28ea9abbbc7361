package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

/** Shows a move; the host then checks how the game goes on. */
public class MoveEvent implements Runnable {
    public final BoardView view;
    public final boolean isLocal;
    public final int move;
    public final String moveList;
    public final int checkState;
    public final int[] layout;

    public MoveEvent(BoardView view, boolean isLocal, int move, String moveList, int checkState) {
        this.view = view;
        this.isLocal = isLocal;
        this.move = move;
        this.moveList = moveList;
        this.checkState = checkState;
        layout = ChessEngine.boardLayout(view.board());
    }

    @Override
    public void run() {
        view.show(layout, move, moveList, checkState);
        next();
    }

    void next() {
        // The cast means this base next() only works with a GroupBoardView.
        GroupOwnerGame game = ((GroupBoardView) view).game;
        game.workerHandler.post(new GameEndCheckTask(game));
    }
}

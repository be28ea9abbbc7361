package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

/** The board after a take back; state: 2 if this player's turn (else 1), the move, the one before, its target's piece. */
public class BoardStateEvent implements Runnable {
    public final BoardView view;
    public final int[] state;
    public final String moveList;
    public final int checkState;
    public final int[] layout;

    public BoardStateEvent(BoardView view, int[] state, String moveList, int checkState) {
        this.view = view;
        this.state = state;
        this.moveList = moveList;
        this.checkState = checkState;
        layout = ChessEngine.boardLayout(view.board());
    }

    @Override
    public void run() {
        view.show(layout, state[2], moveList, checkState);
        view.setInputEnabled(false);
        view.turnStart(state[0] == 2);
    }
}

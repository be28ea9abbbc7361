/*
 * Handles a tap on a host board square as a small state machine, ignoring taps while paused. With
 * nothing selected, a movable square becomes the selection and its targets are highlighted. With a
 * promotion pending, the tap picks the piece. A tap on a legal target makes the move or opens the
 * promotion picker, and any other tap clears the selection. A completed move disables input, is
 * sent as type 2, enables take-back and is applied locally.
 */
package chess.bluetooth.game;

import chess.bluetooth.app.play.engine.ChessEngine;

public class SquareTapTask implements Runnable {
    public final GroupOwnerGame game;
    public final int index;
    public SquareTapTask(GroupOwnerGame game, int squareIndex) {
        this.game = game;
        this.index = squareIndex;
    }
    @Override
    public void run() {
        if (game.paused) return;

        if (game.selectedSquare == -1) {
            if (game.selectableSquares.contains(index)) {
                game.selectedSquare = index;
                game.movePending = false;
                game.legalTargets = ChessEngine.targetsOf(game.gameState, game.selectedSquare);
                game.view.glView.queueEvent(new SelectionEvent(game.view, game.selectedSquare, game.legalTargets));
            } else {
                game.view.setInputEnabled(true);
            }
        } else if (game.movePending) {
            // The picker is hidden before the tapped choice is turned into a move.
            game.movePending = false;
            game.view.showPromotionPicker(-1, true);
            int move = ChessEngine.promotionMove(game.playerSide, index, game.selectedSquare, game.targetSquare);
            // A result of 0 counts as no choice: the selection is dropped and input re-enabled.
            if (move != 0) {
                game.view.setInputEnabled(false);
                game.sendMessage(new GameMessage(2,
                        null,
                        -1,
                        move));
                game.canTakeBack = true;
                game.applyMove(true, move);
            } else {
                game.selectedSquare = -1;
                game.view.setInputEnabled(true);
            }
        } else if (game.legalTargets.contains(index)) {
            int moveData = ChessEngine.encodeMove(game.gameState, game.selectedSquare, index);
            // promotion moves wait for the piece choice
            if ((moveData & 0b1100_0000_0000_0000) == ChessEngine.PROMOTION) {
                game.movePending = true;
                game.targetSquare = index;
                // The second argument is true when the squares are exactly 8 apart: 52 to 60 gives
                // true, and 53 to 60 gives false.
                game.view.showPromotionPicker(index, game.targetSquare-game.selectedSquare == 8 || game.selectedSquare-game.targetSquare == 8);
            } else {
                game.view.setInputEnabled(false);
                game.sendMessage(new GameMessage(2,
                        null,
                        -1,
                        moveData));
                game.canTakeBack = true;
                game.applyMove(true, moveData);
            }
        } else {
            // Any other tap cancels: selection and pending promotion are cleared, the picker is
            // hidden with -1 and the highlights are removed.
            game.selectedSquare = -1;
            game.movePending = false;
            game.view.showPromotionPicker(-1, true);
            game.view.glView.queueEvent(new SelectionEvent(game.view, -1, null));
            game.view.setInputEnabled(true);
        }
    }
}

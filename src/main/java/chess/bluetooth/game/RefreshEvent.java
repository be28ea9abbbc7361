/*
 * Runnable that ends the host's turn. It clears localTurn and sends a GameMessage with code 4.
 * Then it either marks the game over or, under computer takeover, queues the computer's move on
 * the worker thread.
 */
package chess.bluetooth.game;

/** Ends the host's own turn once its move is shown. */
public class RefreshEvent implements Runnable {
    public final GroupBoardView view;

    public RefreshEvent(GroupBoardView view) {
        this.view = view;
    }

    @Override
    public void run() {
        GroupOwnerGame game = view.game;
        game.localTurn = false;
        game.sendMessage(new GameMessage(4, null, -1, -1));
        if (view.showEnd(game.gameState, true, "You Win!")) {
            game.gameOver = true;
        } else if (game.cpuTakeover) {
            game.workerHandler.post(new ComputeMoveTask(game));
        }
    }
}

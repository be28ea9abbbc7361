/*
 * Worker-thread task that applies a move received from the opponent to the client's board, passing
 * isLocal as false so the view treats it as the opponent's move.
 */
package chess.bluetooth.game;

public class ApplyRemoteMoveTask implements Runnable {
    public final ClientGameController controller;
    public final int move;
    public ApplyRemoteMoveTask(ClientGameController controller, int move) {
        this.controller = controller;
        this.move = move;
    }
    @Override
    public void run() {
        controller.applyMove(false, move);
    }
}

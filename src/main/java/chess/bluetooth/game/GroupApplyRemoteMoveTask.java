package chess.bluetooth.game;

/**
 * Applies a move received from the other device to the host's game as a non-local move.
 */
public class GroupApplyRemoteMoveTask implements Runnable {
    public final GroupOwnerGame game;
    public final int move;
    public GroupApplyRemoteMoveTask(GroupOwnerGame game, int move) {
        this.game = game;
        this.move = move;
    }
    @Override
    public void run() {
        game.applyMove(false, move);
    }
}

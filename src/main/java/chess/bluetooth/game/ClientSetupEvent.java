package chess.bluetooth.game;

/**
 * Carries a side and a layout, and when run passes them with the controller's names to setupBoard,
 * which also clears highlights and moves.
 */
public class ClientSetupEvent implements Runnable {
    public final ClientBoardView view;
    public final int side;
    public final int[] layout;

    public ClientSetupEvent(ClientBoardView view, int side, int[] layout) {
        this.view = view;
        this.side = side;
        this.layout = layout;
    }

    @Override
    public void run() {
        view.setupBoard(view.controller.names, side, layout);
    }
}

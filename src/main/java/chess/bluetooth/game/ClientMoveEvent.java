package chess.bluetooth.game;

/** Shows a move; the joiner's own ends its turn, the computer's may end the game. */
public class ClientMoveEvent extends MoveEvent {
    public ClientMoveEvent(ClientBoardView view, boolean isLocal, int move, String moveList, int checkState) {
        super(view, isLocal, move, moveList, checkState);
    }

    @Override
    void next() {
        ClientGameController controller = ((ClientBoardView) view).controller;
        if (isLocal) {
            controller.sendMessage(new GameMessage(4, null, -1, -1));
            controller.workerHandler.post(new ClientTurnEndTask(controller));
        } else if (controller.remoteCpu) {
            controller.workerHandler.post(new ClientGameEndTask(controller));
        } else {
            controller.idle = true;
        }
    }
}

/*
 * NameEvent for the joiner; it only narrows the view to ClientBoardView.
 */
package chess.bluetooth.game;

public class ClientNameEvent extends NameEvent {
    public ClientNameEvent(ClientBoardView view, String name) {
        super(view, name);
    }
}

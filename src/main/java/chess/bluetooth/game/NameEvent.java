/*
 * Runnable that puts the opponent's name into the view's other name slot and redraws the text.
 */
package chess.bluetooth.game;

/** Shows the opponent's name. */
public class NameEvent implements Runnable {
    public final BoardView view;
    public final String name;

    public NameEvent(BoardView view, String name) {
        this.view = view;
        this.name = name;
    }

    @Override
    public void run() {
        // 1 - own picks the slot that is not the player's own, so own must be 0 or 1.
        view.names[1 - view.own] = name;
        view.showText();
    }
}

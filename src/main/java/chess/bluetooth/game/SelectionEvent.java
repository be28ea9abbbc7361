package chess.bluetooth.game;

import java.util.Set;

/** Shows the selected square (-1 none) and its targets; taps are taken again. */
public class SelectionEvent implements Runnable {
    public final BoardView view;
    public final int square;
    public final Set<Integer> targets;

    public SelectionEvent(BoardView view, int square, Set<Integer> targets) {
        this.view = view;
        this.square = square;
        this.targets = targets;
    }

    @Override
    public void run() {
        view.selected = square;
        view.targets = targets;
        view.setInputEnabled(true);
    }
}

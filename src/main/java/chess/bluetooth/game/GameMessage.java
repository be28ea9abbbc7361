package chess.bluetooth.game;

import java.io.Serializable;

/**
 * Serializable record sent between devices: a type code, names and host side for setup, and an int
 * value such as a move; the senders shown pass null or -1 for unused fields.
 */
public class GameMessage implements Serializable {
    public final int type;
    public final String[] names;
    public final int hostSide;
    public final int value;

    public GameMessage(int type, String[] names, int hostSide, int value) {
        this.type = type;
        this.names = names;
        this.hostSide = hostSide;
        this.value = value;
    }
}

/*
 * Wraps a connected Bluetooth socket in Java object streams, each created on its own handler
 * thread. The output stream is built and flushed on the write thread and the input stream on the
 * read thread. An ObjectInputStream constructor blocks until it reads the peer's stream header, so
 * doing this on two threads lets both devices open streams at once without either one waiting
 * forever. Work posted later to the same handler runs after that stream's setup task, because a
 * Handler runs its posts in order. close() clears connected, stops both loopers and closes the
 * socket.
 */
package chess.bluetooth.app.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Serialized objects over a Bluetooth socket: read on readHandler's thread, written on writeHandler's. */
public class BluetoothConnection {
    public final BluetoothSocket socket;
    public final String deviceName;
    /**
     * Volatile because other threads read it; close() is the only place shown that clears it.
     */
    public volatile boolean connected = true;
    /**
     * Null until the write thread's setup task runs, and stays null if creating the stream throws.
     */
    public ObjectOutputStream output;
    /**
     * Null until the read thread's setup task runs, and stays null if creating the stream throws.
     */
    public ObjectInputStream input;
    public final Handler readHandler = handler("BluetoothRead");
    public final Handler writeHandler = handler("BluetoothWrite");

    public BluetoothConnection(BluetoothSocket socket, BluetoothDevice device) {
        this.socket = socket;
        deviceName = device.getName();
        writeHandler.post(() -> {
            try {
                output = new ObjectOutputStream(socket.getOutputStream());
                output.flush();
            } catch (Exception ignored) {
                // then the writes fail
            }
        });
        readHandler.post(() -> {
            try {
                input = new ObjectInputStream(socket.getInputStream());
            } catch (Exception ignored) {
                // then the reads fail
            }
        });
    }

    /**
     * HandlerThread.getLooper() blocks until the started thread has prepared its looper, so the
     * handler returned here is ready for posts.
     */
    static Handler handler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    public void close() {
        connected = false;
        // Looper.quit drops messages still queued, so pending reads or writes posted before
        // close() may never run.
        readHandler.getLooper().quit();
        writeHandler.getLooper().quit();
        try {
            // Closing the socket makes a read that is blocked on it fail, which lets the read
            // thread stop.
            socket.close();
        } catch (Exception ignored) {
        }
    }
}

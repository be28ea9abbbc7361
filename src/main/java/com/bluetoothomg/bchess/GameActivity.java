/*
 * Screen that either hosts or joins a two-player game over Bluetooth RFCOMM. onCreate saves any
 * given name in shared preferences. A background thread then either listens and accepts one socket
 * (no address) or connects to the given address, and stores the connection in the application
 * object. Only after that does the UI thread build a GroupOwnerGame, or a ClientGameController
 * with a queued ClientInitTask. onPause and onResume pause and resume whichever of the two exists,
 * and onDestroy closes the sockets, stops the worker and clears the connection list.
 */
package com.bluetoothomg.bchess;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;

import chess.bluetooth.app.connection.BluetoothConnection;
import chess.bluetooth.game.ClientGameController;
import chess.bluetooth.game.ClientInitTask;
import chess.bluetooth.game.GroupOwnerGame;
import chess.bluetooth.game.GroupResumeTask;

import java.util.UUID;

/** The game screen: hosts, or joins given the host's "address" and a "side". */
public class GameActivity extends Activity {
    /**
     * Listener and joiner both use this UUID, so the host's service record and the joiner's socket
     * must agree on it.
     */
    static final UUID SERVICE = UUID.fromString("5b0e8f6c-2f3a-4d8e-9c41-7a2d6c1e9b30");
    public BluetoothServerSocket serverSocket;
    public GroupOwnerGame game;
    public ClientGameController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String address = getIntent().getStringExtra("address");
        int side = getIntent().getIntExtra("side", 0);
        String name = getIntent().getStringExtra("name");
        if (name != null) {
            getSharedPreferences("sharedPreferences_name", MODE_PRIVATE).edit()
                    .putString("sharedPreferences_name_username", name).apply();
        }
        ThisApp app = (ThisApp) getApplication();
        new Thread(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                if (address == null) {
                    // accept blocks this thread until one device connects, and only that one
                    // connection is taken.
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord("Chess", SERVICE);
                    BluetoothSocket socket = serverSocket.accept();
                    app.ownerConnection = new BluetoothConnection(socket, socket.getRemoteDevice());
                } else {
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE);
                    socket.connect();
                    app.connections.add(new BluetoothConnection(socket, device));
                }
            } catch (Exception e) {
                finish();
                return;
            }
            // The game objects are built on the UI thread, and only after the connection is stored
            // in ThisApp.
            runOnUiThread(() -> {
                if (address == null) {
                    game = new GroupOwnerGame(this);
                } else {
                    controller = new ClientGameController(this, side);
                    controller.workerHandler.post(new ClientInitTask(controller));
                }
            });
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (game != null) game.paused = true;
        if (controller != null) controller.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The host resumes through a task on its worker thread, while the joiner only clears its
        // flag.
        if (game != null) game.workerHandler.post(new GroupResumeTask(game));
        if (controller != null) controller.paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Closing the server socket also makes an accept still blocked on the background
            // thread throw, which then finishes the screen.
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {
        }
        if (game != null) {
            game.running = false;
            game.worker.quit();
            game.connection.close();
        }
        if (controller != null) {
            controller.running = false;
            controller.worker.quit();
            controller.connection.close();
        }
        ((ThisApp) getApplication()).connections.clear();
    }
}

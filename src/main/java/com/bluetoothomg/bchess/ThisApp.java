/*
 * Application object holding the Bluetooth connections shared between screens: the joiner's list
 * and the host's accepted one.
 */
package com.bluetoothomg.bchess;

import android.app.Application;

import chess.bluetooth.app.connection.BluetoothConnection;

import java.util.ArrayList;
import java.util.List;

public class ThisApp extends Application {
    public final List<BluetoothConnection> connections = new ArrayList<>();
    public BluetoothConnection ownerConnection;
}

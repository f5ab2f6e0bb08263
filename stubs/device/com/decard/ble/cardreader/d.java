package com.decard.ble.cardreader;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the reader vendor SDK's scan listener (its own obfuscated name).
 */
public interface d {
	void a(BluetoothDevice device, int rssi, byte[] scanRecord);
}

/*
 * Receives each device a BLE scan reports, with its RSSI and advertisement bytes.
 */
package cn.com.GartaRen.BleReader;

import android.bluetooth.BluetoothDevice;

public interface BleScanListener {
	void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}

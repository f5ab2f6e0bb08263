package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the air between BLE readers and the phone: a named device advertises once to
 * every LE scan that is running.
 */
public class BleAir {

	public static BluetoothDevice device(Context context, String address, String name) {
		BluetoothDevice device = adapter(context).getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	public static void advertise(Context context, BluetoothDevice device) {
		byte[] record = { 0x02, 0x01, 0x06 };
		// Every advertisement here has the same record and an RSSI of -60, and reaches the
		// callbacks on the calling thread at once, unlike a real scan.
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60,
				SystemClock.elapsedRealtimeNanos());
		for (ScanCallback callback : new ArrayList<ScanCallback>(
				shadowOf(adapter(context).getBluetoothLeScanner()).getScanCallbacks())) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	static BluetoothAdapter adapter(Context context) {
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
	}
}

package com.decard.ble.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import stubs.SealChip;

/**
 * Stand-in for the reader vendor's BLE SDK (X8_, GASK101, GASK103 readers) and its reader device,
 * under the SDK's obfuscated names. Readers are found through Android's LE scan; a reader is in
 * reach once placed here by address, with the seal chip that lies on it, and each APDU goes to
 * that chip.
 */
public class DcCardReader {
	private static final Map<String, SealChip> READERS = new HashMap<String, SealChip>();

	private final Context context;
	private d listener = null;
	private String connected = null;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (listener != null) {
				listener.a(result.getDevice(), result.getRssi(), result.getScanRecord() == null
						? null : result.getScanRecord().getBytes());
			}
		}
	};

	/**
	 * Puts a reader in reach, with chip on it (null: no seal on the reader).
	 */
	public static synchronized void place(String address, SealChip chip) {
		READERS.put(address, chip);
	}

	public static synchronized void clear() {
		READERS.clear();
	}

	public DcCardReader(Context context) {
		this.context = context;
	}

	/** Sets the scan listener. */
	public void a(d listener) {
		this.listener = listener;
	}

	/** Whether Bluetooth LE can be used. */
	public boolean a() {
		return adapter() != null;
	}

	/** Starts the LE scan. */
	public void e() {
		BluetoothLeScanner scanner = scanner();
		if (scanner != null) {
			scanner.startScan(scanCallback);
		}
	}

	/** Stops the LE scan. */
	public void c() {
		BluetoothLeScanner scanner = scanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	/** Connects the reader: 77 connected, 99 timed out (no such reader in reach). */
	public int a(String address) {
		synchronized (DcCardReader.class) {
			if (!READERS.containsKey(address)) {
				return 99;
			}
		}
		connected = address;
		return 77;
	}

	/** Disconnects. */
	public void b() {
		connected = null;
	}

	/** 0 disconnected, 2 connected. */
	public int d() {
		return connected == null ? 0 : 2;
	}

	/**
	 * Sends an APDU to the chip on the reader: the answer (data and status word) goes to resp, the
	 * status word to sw as well; returns its length, or -2 without a connection or a chip.
	 */
	public int a(byte[] apdu, byte[] resp, byte[] sw) {
		SealChip chip;
		synchronized (DcCardReader.class) {
			chip = connected == null ? null : READERS.get(connected);
		}
		if (chip == null) {
			return -2;
		}
		byte[] answer = chip.transceive(apdu);
		System.arraycopy(answer, 0, resp, 0, answer.length);
		System.arraycopy(answer, answer.length - 2, sw, 0, 2);
		return answer.length;
	}

	/** Device info: 0, or -1 without a connection. */
	public int f() {
		return connected == null ? -1 : 0;
	}

	/** Device status: 0, or -1 without a connection. */
	public int g() {
		return connected == null ? -1 : 0;
	}

	private BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	private BluetoothLeScanner scanner() {
		BluetoothAdapter adapter = adapter();
		return adapter == null ? null : adapter.getBluetoothLeScanner();
	}
}

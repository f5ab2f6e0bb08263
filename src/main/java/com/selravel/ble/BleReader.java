/*
 * Puts two BLE card-reader libraries behind one API and picks one of them from the device label.
 * authenticate() must run first: it sets readerType, and transceive(), getDeviceInfo(),
 * getDeviceStatus() and getStatus() route calls to the chosen reader through that field. Each
 * backend's own error codes are turned into small shared result codes. Scanning, start, stop,
 * disconnect and isReady() act on both readers whatever the type.
 */
package com.selravel.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cn.com.GartaRen.BleReader.USBLRSealBLEReader;
import cn.com.GartaRen.BleReader.BleScanListener;

import com.decard.ble.cardreader.DcCardReader;
import com.decard.ble.cardreader.d;
import com.selravel.defines.ImageData;

import java.util.Arrays;

public class BleReader {

	private DcCardReader dcReader = null;
	private USBLRSealBLEReader usbReader = null;

	// -1 until authenticate() detects the reader: 0 uses dcReader, 1 uses usbReader
	private int readerType = -1;

	public BleReader(final Context context) {
		dcReader = new DcCardReader(context);
		usbReader = new USBLRSealBLEReader(context);
	}

	/**
	 * String.matches needs the whole label to match. The GASK patterns therefore need exactly 12
	 * digits after the prefix: "GASK102" plus 12 digits gives 1, but the same prefix with only 10
	 * digits gives -1. "X8_" followed by at least one character, GASK101 and GASK103 give 0. A
	 * null or unmatched label gives -1.
	 */
	public static int detectReaderType(String label) {
		int type = -1;

		if (label != null) {
			if (label.matches("^X8_.+")) {
				type = 0;
			} else if (label.matches("^GASK101[0-9]{12}")) {
				type = 0;
			} else if (label.matches("^GASK102[0-9]{12}")) {
				type = 1;
			} else if (label.matches("^GASK103[0-9]{12}")) {
				type = 0;
			}
		}

		return type;
	}

	/**
	 * Returns 0 on success, -2 or -3 passed on from the backend, and -1 otherwise. readerType is
	 * stored before the backend call, so a recognised label leaves the reader routable even when
	 * authentication fails. A null label or token leaves readerType as it was.
	 */
	public int authenticate(String label, String token) {
		int ret = 0;

		if (label != null && token != null) {

			readerType = detectReaderType(label);

			if (readerType == 0) {
				int result = dcReader.a(token);
				// On this backend, 77 counts as success and 99 is reported as -2.
				if (77 == result) {
					ret = 0;
				} else if (99 == result) {
					ret = -2;
				} else {
					ret = -1;
				}
			} else if (1 == readerType) {
				int result = usbReader.connect(token);
				if (result == 0) {
					ret = 0;
				} else if (-2 == result) {
					ret = -2;
				} else if (-3 == result) {
					ret = -3;
				} else {
					ret = -1;
				}
			} else {
				ret = -1;
			}
		} else {
			ret = -1;
		}

		return ret;
	}

	/**
	 * Throws until authenticate() has set a type. Returns 0x02 for any null argument. On success
	 * it copies the response bytes into data and both status bytes into sw, then returns 0.
	 */
	public long transceive(byte[] apdu, ImageData data, ImageData sw) {
		if (-1 == readerType) {
			throw new IllegalArgumentException("invalid ble");
		}

		long ret = -1;

		if (apdu == null || data == null || sw == null) {
			ret = 0x02;
		} else {
			byte[] result = new byte[1024];
			byte[] status = new byte[2];

			if (readerType == 0) {
				ret = dcReader.a(apdu, result, status);
				if (-2 == ret) {
					return 0x07;
				} else {
					// The count is reduced by two before copying, so 10 gives 8 bytes of result.
					// Counts of 0 and 1 are used as they are.
					if (ret >= 2) {
						ret -= 2;
					}
				}
			} else if (1 == readerType) {
				// Only the listed negative codes are translated. Non-negative counts and any other
				// negative value fall through to the check below.
				ret = usbReader.sendApdu(apdu, result, status);
				if (-101L == ret) {
					return 0x07;
				} else if (-113 == ret || -117 == ret) {
					return 0x08;
				} else if (-102 == ret || -109 == ret || -114 == ret
						|| -116 == ret) {
					return 0x05;
				} else if (-103 == ret || -104 == ret || -105 == ret
						|| -106 == ret || -107 == ret || -108 == ret
						|| -110 == ret || -111 == ret || -112 == ret
						|| -115 == ret || -118 == ret || -119 == ret
						|| -120 == ret) {
					return 0x09;
				}
			} else {
				ret = -1;
			}

			// Negative values not translated above are returned unchanged, and data and sw are
			// left as they were.
			if (ret >= 0) {
				data.bytes = Arrays.copyOf(result, (int) ret);
				sw.bytes = Arrays.copyOf(status, 2);

				ret = 0;
			}
		}
		return ret;
	}

	public void setScanCallback(final BluetoothAdapter.LeScanCallback scanCallback) {
		dcReader.a(new d() {
			@Override
			public void a(BluetoothDevice bluetoothDevice, int rssi,
					byte[] scanRecord) {
				scanCallback.onLeScan(bluetoothDevice, rssi, scanRecord);
			}
		});

		usbReader.setListener(new BleScanListener() {
			@Override
			public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi,
					byte[] scanRecord) {
				scanCallback.onLeScan(bluetoothDevice, rssi, scanRecord);
			}
		});
	}

	/**
	 * With &&, refreshConnection() runs only when the first reader reports true.
	 */
	public boolean isReady() {
		return dcReader.a() && usbReader.refreshConnection();
	}

	public void startReader() {
		dcReader.e();
		usbReader.startScan();
	}

	public void stopReader() {
		dcReader.c();
		usbReader.stopScan();
	}

	public void disconnect() {
		dcReader.b();
		usbReader.disconnect();
	}

	public int getStatus() {
		int result = -1;

		// Status values 0, 1 and 2 pass through, and anything else becomes -1.
		if (readerType == 0) {
			int status = dcReader.d();
			if (status == 0) {
				result = 0;
			} else if (1 == status) {
				result = 1;
			} else if (2 == status) {
				result = 2;
			} else {
				result = -1;
			}
		} else if (1 == readerType) {
			int status = usbReader.getStatus();
			// This backend has a single ready state, reported as 2.
			if (status == 0) {
				result = 2;
			} else {
				result = -1;
			}
		} else {
			result = -1;
		}
		return result;
	}

	public long getDeviceInfo() {
		if (-1 == readerType) {
			throw new IllegalArgumentException("invalid ble");
		}

		long ret = 0;

		if (readerType == 0) {
			ret = dcReader.f();
		} else if (1 == readerType) {
			ret = usbReader.readResponse();
		} else {
			ret = -1;
		}

		// Any negative backend result becomes 0x03. Every other value becomes 0.
		return ret < 0 ? 0x03 : 0;
	}

	public long getDeviceStatus() {
		if (-1 == readerType) {
			throw new IllegalArgumentException("invalid ble");
		}

		long ret = 0;

		if (readerType == 0) {
			ret = dcReader.g();
		} else if (1 == readerType) {
			ret = usbReader.resetReadState();
		} else {
			ret = -1;
		}

		// Any negative backend result becomes 0x04. Every other value becomes 0.
		return ret < 0 ? 0x04 : 0;
	}

}

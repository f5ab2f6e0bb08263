package cn.com.GartaRen.BleReader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.GartaRen.BleReader.transport.BleLink;
import cn.com.GartaRen.BleReader.transport.ReaderProtocol;

/**
 * Process-wide singleton. The first context passed to getInstance is kept for its lifetime.
 */
public final class BleDeviceManager {
	private static BleDeviceManager instance = null;
	private Context context;
	private Handler handler;
	private LegacyScanCallback legacyScanCallback;
	private ScanCallback scanCallback;
	private boolean scanning;
	private byte adapterState;
	private List<BluetoothDevice> foundDevices;
	private BluetoothAdapter adapter;
	private BluetoothManager manager;
	private BluetoothLeScanner leScanner;
	private ReaderProtocol protocol;
	private BleLink gattLink;
	private int connectionState;
	private BleScanListener listener;

	private BleDeviceManager() {
		adapter = null;
		manager = null;
		scanCallback = null;
		leScanner = null;
		connectionState = -1;
	}

	@TargetApi(21)
	private BleDeviceManager(Context context) {
		adapter = null;
		manager = null;
		scanCallback = null;
		leScanner = null;
		connectionState = -1;
		this.context = context;
		handler = new Handler();
		foundDevices = new ArrayList<BluetoothDevice>();

		if (Build.VERSION.SDK_INT < 21) {
			legacyScanCallback = new LegacyScanCallback();
		} else {
			scanCallback = new LollipopScanCallback();
		}
		protocol = new ReaderProtocol();
		gattLink = new BleLink();

		int sdkVersion = Build.VERSION.SDK_INT;

		// Use this check to determine whether BLE is supported on the device.
		// Then you can
		// selectively disable BLE-related features.
		if (!this.context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// adapterState is 0 for no BLE or adapter, 1 for adapter off and 2 for enabled.
			// startScan returns these same values.
			adapterState = 0;
			return;
		} else {
			// Initializes a Bluetooth adapter. For API level 18 and above, get
			// a
			// reference to
			// BluetoothAdapter through BluetoothManager.
			manager = (BluetoothManager) this.context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = manager.getAdapter();

			gattLink.context = this.context;
			gattLink.adapter = adapter;
			gattLink.callback = gattLink.new GattCallback();
			// builds the APDU protocol level on the gatt protocol level
			protocol.link = gattLink;

			if (sdkVersion >= 21 && adapter != null) {
				leScanner = adapter.getBluetoothLeScanner();
			}

			// Checks if Bluetooth is supported on the device.
			if (adapter == null) {
				adapterState = 0;
			} else {
				if (!adapter.isEnabled()) {
					adapterState = 1;
				} else {
					adapterState = 2;
				}
			}
		}
	}
	
	public static BleDeviceManager getInstance(Context context) {
		if (instance == null) {
			instance = new BleDeviceManager(context);
		}
		return instance;
	}

	@SuppressLint("NewApi")
	public final int startScan(long scanDuration, BleScanListener listener) {
		this.listener = listener;
		if (adapterState == 0) {
			return 0;
		} else if (!adapter.isEnabled()) {
			return 1;
		}

		handler.postDelayed(stopScanTask, scanDuration);
		scanning = true;
		foundDevices.clear();

		if (Build.VERSION.SDK_INT < 21) {
			adapter.startLeScan(legacyScanCallback);
		} else {
			if (leScanner == null) {
				leScanner = adapter.getBluetoothLeScanner();
			}

			if (leScanner != null) {
				leScanner.startScan(scanCallback);
			}
		}
		return 2;
	}

	/**
	 * Returns 0 once the link is ready and the handshake ran. Returns -2 for no adapter or no link
	 * within about 8 s, -3 if the reused client refuses to reconnect, -4 if connectGatt gives null
	 * and -5 if there is no remote device. Protocol errors are rethrown after the link is torn
	 * down.
	 */
	public final int connect(String mac, String pin) throws BleReaderException {
		int retVal = -1;
		if (protocol == null || protocol.link == null || mac == null) {
			return retVal;
		}

		// reuses the GATT client when it belongs to the same device,
		// otherwise opens a new one
		BleLink link = protocol.link;
		if (link.adapter == null) {
			retVal = -2;
		} else if (link.device != null && link.device.getAddress().equals(mac) && link.gatt != null) {
			// Reconnects the existing client of the same device instead of opening a second one.
			if (link.gatt.connect()) {
				link.state = BluetoothGatt.STATE_CONNECTED;
				retVal = 0;
			} else {
				link.gatt.close();
				link.gatt = null;
				retVal = -3;
			}
		} else {
			BluetoothDevice remoteDevice = link.adapter.getRemoteDevice(mac);
			if (remoteDevice != null) {
				// The previous client is disconnected and closed before another is opened, so only
				// one GATT client is held.
				if (link.gatt != null) {
					link.gatt.disconnect();
					link.gatt.close();
					link.gatt = null;
				}
				link.gatt = remoteDevice.connectGatt(link.context, false, link.callback);
				if (link.gatt != null) {
					link.device = remoteDevice;
					link.state = BluetoothGatt.STATE_CONNECTING;
					retVal = 0;
				} else {
					retVal = -4;
				}
			} else {
				retVal = -5;
			}
		}

		if (retVal == 0) {
			// waits for the link to be ready
			int tryTimes = 16;
			while (tryTimes > 0) {
				if (protocol.isConnected()) {
					break;
				}
				SystemClock.sleep(500);
				tryTimes--;
			}

			if (protocol.isConnected()) {
				// starts "authentication" state if the phisical layer is
				// connected
				try {
					if (protocol != null) {
						// Frame 258 starts authentication. Its reply must carry 10 bytes after the
						// 8-byte header.
						int sendLen = protocol.sendFrame((short) 258, (short) 0, null, (short) 0);
						if (sendLen >= 0) {
							int rspLen = protocol.receiveResponse(protocol.buffer);
							if (rspLen == 10) {
								// starts MAC cipher
								short sessionSequence = (short) (((protocol.buffer[8]) << 8) + (protocol.buffer[9] & 0xFF));
								byte[] challenge = new byte[8];

								// Check the range of "sessionSequence"
								if (sessionSequence > 0 && sessionSequence <= 0x0FFF) {
									protocol.sequence = sessionSequence;
								} else {
									throw new BleReaderException(-112);
								}

								// The 8 bytes after the sequence number, buffer[10..17], feed the
								// PIN cipher.
								System.arraycopy(protocol.buffer, 10, challenge, 0, 8);

								byte[] pinCipher = ReaderProtocol.cipherPayload(pin, challenge);

								// generates Message Cipher for the PIN
								if (pinCipher == null) {
									throw new BleReaderException(-115);
								} else {
									// 55-byte frame: key location, PIN length, 16 cipher bytes,
									// then zeros.
									byte[] pinFrame = new byte[50 + 5];
									Arrays.fill(pinFrame, (byte) 0);

									// Verify PIN code
									pinFrame[0] = 0x01;// Key location
									pinFrame[1] = 0x08;// PIN code valid length

									System.arraycopy(pinCipher, 0, pinFrame, 2, 16);
									sendLen = protocol.sendFrame((short) 5, (short) 0, pinFrame,
											(short) (pinFrame.length));
									if (sendLen >= 0) {
										rspLen = protocol.receiveResponse(protocol.buffer);
									} else {
										throw new BleReaderException(sendLen);
									}
								}
							} else {
								throw new BleReaderException(-114);
							}
						} else {
							throw new BleReaderException(sendLen);
						}
					}
				} catch (BleReaderException e) {
					// Tears down the link before rethrowing so the caller never sees a
					// half-authenticated connection.
					protocol.disconnect();
					throw e;
				}
				connectionState = 0;
				retVal = 0;
			} else {
				protocol.disconnect();
				retVal = -2;
			}
		}
		return retVal;
	}

	@SuppressLint("NewApi")
	protected final int finishScan(boolean timeout) {
		int retVal;
		int sdkVersion = Build.VERSION.SDK_INT;
		if (scanning) {
			if (sdkVersion < 21) {
				adapter.stopLeScan(legacyScanCallback);
			} else {
				leScanner.stopScan(scanCallback);
			}
			if (!timeout) {
				handler.removeCallbacks(stopScanTask);
			}
		}
		scanning = false;
		if (timeout) {
			if (foundDevices.size() <= 0) {
				retVal = 1;
			} else {
				retVal = 0;
			}
		} else {
			retVal = 2;
		}
		return retVal;
	}

	Runnable stopScanTask = new Runnable() {
		@Override
		public final void run() {
			finishScan(true);
		}
	};

	@TargetApi(18)
	private final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			BleDeviceManager.this.listener.onDeviceFound(device, rssi, scanRecord);
		}
	}

	@SuppressLint("NewApi")
	private final class LollipopScanCallback extends ScanCallback {

		@Override
		public final void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}

		@Override
		public final void onScanResult(int callbackType, ScanResult result) {
			BleDeviceManager.this.listener.onDeviceFound(result.getDevice(), result.getRssi(),
					result.getScanRecord().getBytes());
		}
	}

	/**
	 *
	 * Receive data from the connected reader.
	 *
	 * 
	 * @param buffer
	 *            the data buffer to hold the received data, filled when the
	 *            response is longer than 2 bytes.
	 * @param statusBuffer
	 *            status buffer, should have at least 2 bytes space, filled
	 *            when the response is at most 2 bytes long.
	 * @return Returns the length of the response, or a negative value if the
	 *         request could not be sent.
	 * @throws BleReaderException
	 *             The protocol error is invoked when a packet error is
	 *             detected. Throws.
	 */
	public final int receiveData(byte[] buffer, byte[] statusBuffer) throws BleReaderException {
		// Frame 259 polls the reader, and the payload starts at offset 8 of protocol.buffer. A
		// reply longer than the caller's buffer or protocol.buffer throws -109. Otherwise a reply of
		// at most 2 bytes goes to statusBuffer from buffer[8].
		int rspLen = -1;
		if (protocol != null) {
			short sequence = protocol.nextSequence();
			rspLen = protocol.sendFrame((short) 259, sequence, null, (short) 0);
			if (rspLen >= 0) {
				rspLen = protocol.receiveResponse(protocol.buffer);

				if (rspLen > 2) {
					if (rspLen > buffer.length || 8 + rspLen > protocol.buffer.length) {
						throw new BleReaderException(-109);
					}
					System.arraycopy(protocol.buffer, 8, buffer, 0, rspLen);
				} else {
					System.arraycopy(protocol.buffer, 8, statusBuffer, 0, rspLen);
				}
			}
		}
		return rspLen;
	}

	/**
	 * 
	 * Sends a command to the reader.
	 * 
	 * @param command
	 *            The command to send.
	 * @param response
	 *            which to return a data buffer from the reader.
	 * @param statusBuffer
	 *            the status buffer, should have at least two bytes space
	 * @return Returns the length of the response data, excluding the two
	 *         status bytes, or a negative value if the command could not be
	 *         sent.
	 * @throws BleReaderException
	 *             if the response is shorter than the status bytes, does
	 *             not fit the buffers, or the transport fails.
	 */
	public final int sendApdu(byte[] command, byte[] response, byte[] statusBuffer) throws BleReaderException {
		int rspLen = 0;
		if (protocol != null) {
			short sequence = protocol.nextSequence();
			// Frame 260 carries the command, and each data frame takes the next sequence number.
			rspLen = protocol.sendFrame((short) 260, sequence, command, (short) command.length);
			if (rspLen >= 0) {
				rspLen = protocol.receiveResponse(protocol.buffer);
				// The reply must hold at least SW1 SW2 and fit after the 8-byte header. E.g.
				// rspLen 5 puts data at buffer[8..10] and status at [11..12], and the method
				// returns 3.
				if (rspLen < 2 || 8 + rspLen > protocol.buffer.length) {
					throw new BleReaderException(-116);
				}
				if (rspLen > 2 && rspLen - 2 > response.length) {
					throw new BleReaderException(-116);
				}

				if (rspLen > 2) {
					System.arraycopy(protocol.buffer, 8, response, 0, rspLen - 2);
				}
				System.arraycopy(protocol.buffer, 8 + rspLen - 2, statusBuffer, 0, 2);

				rspLen -= 2;
			}
		}
		return rspLen;
	}

	/**
	 * Disconnects and releases the GATT resources if a GATT client is open.
	 */
	public final void disconnectIfOpen() {
		if (adapter == null || protocol == null) {
			return;
		}
		if (protocol.link != null && protocol.link.gatt != null) {
			disconnect();
		}
	}
	public final int getConnectionState() {
		// A connected state is dropped to -1 once GATT no longer reports connected, so a silent
		// link loss shows up here.
		if (protocol != null && connectionState == 0) {
			if (!isGattConnected()) {
				connectionState = -1;
			}
		}
		return this.connectionState;
	}
	/**
	 * Terminate Bluetooth Low Energy device search
	 * 
	 * @return returns 2, the search was stopped before its timeout.
	 */
	public final int stopScan() {
		return finishScan(false);
	}

	/**
	 * Disconnect from the reader
	 */
	public final void disconnect() {
		if (protocol != null) {
			protocol.disconnect();
		}
		connectionState = -1;
	}

	/**
	 * End the Bluetooth Low Energy session with the reader and release the
	 * connection.
	 * 
	 * @throws BleReaderException
	 */
	public final void endSession() throws BleReaderException {
		try {
			// The closing frame 257 is sent only after a completed connect. finally always
			// disconnects, even if sending throws.
			if (protocol != null && this.connectionState == 0) {
				short sequence = protocol.nextSequence();
				int sendLen = protocol.sendFrame((short) 257, sequence, null, (short) 0);
				if (sendLen >= 0) {
					protocol.receiveResponse(protocol.buffer);
				}
			}
		} finally {
			disconnect();
		}
	}

	public final boolean isGattConnected() {
		if (gattLink == null || manager == null)
			return false;
		// Both the link's own readiness and the system's GATT state for that device must agree.
		return gattLink.isReady()
				&& manager.getConnectionState(gattLink.device, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED;
	}
}

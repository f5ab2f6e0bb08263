/*
 * Wraps the shared BleDeviceManager singleton in a simpler reader API that turns exceptions into
 * plain return codes. connect authenticates with a fixed PIN, and sendApdu exchanges commands on
 * that link. Scans run for ten seconds and report to the listener stored earlier by setListener. A
 * cardReady flag records whether the last readResponse poll got a reply, and disconnect ends the
 * session and clears it.
 */
package cn.com.GartaRen.BleReader;

import android.content.Context;

public class USBLRSealBLEReader {
	private static String TAG = "USBLRSealBLEReader";
	private static String PIN_CODE = "123456";
	
	private byte [] buf=null;

	private final byte[] SET_DATA_FORMAT = { 0x50, 0x03 };
	
	// Record card status
	// 记录卡片状态
	private boolean cardReady = false;
	
	private final byte[] GET_CARD_STATUS = { 0x01 };
	private final byte[] SCAN_FOR_CARD_STATUS = { 0x02 };

	private final byte[] readBuffer = new byte[1];
	
	private BleDeviceManager bleManager = null;

	private BleScanListener listener;
	
	public USBLRSealBLEReader(Context context) {
		bleManager = BleDeviceManager.getInstance(context);
	}

	/**
	 * Maps results: 0 and -2 pass through, every other code becomes -1. A thrown -119 becomes -3,
	 * and any other exception becomes -1. Any nonzero result tears the link down.
	 */
	public int connect(String mac) {
		int retVal = -1;
		try {
			retVal = bleManager.connect(mac, PIN_CODE);
			switch (retVal) {
			case 0:
				break;
			case -2:
				retVal = -2;
				break;
			default:
				retVal = -1;
				break;
			}
		}catch (BleReaderException e) {
			if (e.getErrorCode() == -119) {
				retVal = -3;
			}
			else {
				retVal = -1;
			}
		}
		if(retVal != 0) {
			bleManager.disconnect();
		}
		return retVal;
	}
	
	/**
	 * Returns the response length without the two status bytes. On a -101 or -103 exception it
	 * returns -120 if the GATT link has dropped, otherwise the exception's own code.
	 */
	public long sendApdu(byte[] cmd, byte[] cardResp, byte[] swRet) {
		int retVal = -1;
		if (bleManager == null) {
			return retVal;
		}
		try {
			retVal = bleManager.sendApdu(cmd, cardResp, swRet);
		} catch (BleReaderException e) {
			if (e.getErrorCode() == -101
					|| e.getErrorCode() == -103) {
				if (!bleManager.isGattConnected()) {
					return -120;
				} 
			}
			retVal = e.getErrorCode();
		}
		return retVal;
	}
	public void setListener(BleScanListener listener) {
		this.listener = listener;
	}

	public boolean refreshConnection() {
		bleManager.disconnectIfOpen();
		return true;
	}
	/**
	 * Passes the listener held at this moment, so setListener must come first.
	 */
	public void startScan() {
		if (null != bleManager)
			bleManager.startScan(10000, listener);
	}
	public void stopScan() {
		if (null != bleManager)
			bleManager.stopScan();
	}
	/**
	 * 断开蓝牙连接
	 */
	public void disconnect() {
		if (bleManager != null) {
			try {
				bleManager.endSession();
			} catch (BleReaderException e) {
				// the connection is released by endSession in any case
			}
		}
		cardReady = false;
	}

	public int getStatus() {
		return bleManager.getConnectionState();
	}

	/**
	 * Polls into a 1024-byte buffer and returns 0 when receiveData gives zero or more bytes. It
	 * returns -1 on a negative length or any exception.
	 */
	public long readResponse() {
		byte[] data = new byte[1024];
		
		long retVal = 0;
		int intVal = 0;
		byte[] statusByte = new byte[2];

		// Clears the previous poll's flag first, so a failed poll leaves cardReady false.
		if (cardReady) {
			resetReadState();
		}
		try {
			intVal = bleManager.receiveData(data, statusByte);
		} catch (BleReaderException e) {
			return -1;
		}
		if (intVal > 0) {
			cardReady = true;
		} else if (intVal == 0) {
			cardReady = true;
		} else {
			retVal = -1;
		}
		return retVal;
	}

	public long resetReadState() {
		cardReady = false;
		return 0;
	}
}

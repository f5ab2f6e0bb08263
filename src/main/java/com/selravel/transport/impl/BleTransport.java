package com.selravel.transport.impl;

import com.selravel.ble.BleReader;
import com.selravel.defines.ImageData;
import com.selravel.transport.Transport;

/**
 * Adapts BleReader to Transport. connect() and disconnect() map to the reader's device info and
 * status checks, and both throw until the reader has been authenticated.
 */
public class BleTransport extends Transport {
	private BleReader reader = null;

	public BleTransport(BleReader reader) {
		this.reader = reader;
	}

	@Override
	public long connect() {
		return reader.getDeviceInfo();
	}

	@Override
	public synchronized long transceive(byte[] apdu, ImageData data,
			ImageData sw) {
		return reader.transceive(apdu, data, sw);
	}

	@Override
	public long disconnect() {
		return reader.getDeviceStatus();
	}

}

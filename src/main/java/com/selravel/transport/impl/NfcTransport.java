/*
 * Sends APDUs over an NFC IsoDep tag and splits each response into data and the two trailing
 * status bytes. Results are returned as small codes, with 0 meaning success.
 */
package com.selravel.transport.impl;

import android.nfc.tech.IsoDep;

import com.selravel.core.SealLogger;
import com.selravel.defines.ImageData;
import com.selravel.transport.Transport;

import java.io.IOException;
import java.util.Arrays;

public class NfcTransport extends Transport {
	private IsoDep tag = null;

	public NfcTransport(IsoDep tag) {
		this.tag = tag;
	}

	@Override
	public long connect() {
		// Connecting is skipped when the tag is already connected, so calling this again returns 0
		// without reconnecting.
		if (!tag.isConnected()) {
			try {
				tag.connect();
			} catch (IOException e) {
				return 0x03;
			}
		}

		return 0;
	}

	@Override
	public synchronized long transceive(byte[] apdu, ImageData data,
			ImageData sw) {
		long result = 0x05;

		int maxLength = tag.getMaxTransceiveLength();
		// A null APDU, or one longer than the tag's transceive limit, returns 0x01 without sending
		// anything.
		if (apdu == null || maxLength < apdu.length) {
			result = 0x01;
		} else {
			try {
				byte[] out = tag.transceive(apdu);
				// Responses shorter than two bytes return 0x05. A response of exactly two bytes
				// sets only sw, and data keeps whatever it held before the call.
				if (2 <= out.length) {

					if (2 <= out.length) {
						sw.bytes = new byte[] { out[out.length - 2],
								out[out.length - 1] };
					}
					if (2 < out.length) {
						data.bytes = Arrays.copyOf(out, out.length - 2);
					}

					if (sw.bytes != null) {
						SealLogger.logBytes("sw", sw.bytes);
					}
					if (data.bytes != null) {
						SealLogger.logBytes("data", data.bytes);
					}

					result = 0;
				} else {
					result = 0x05;
				}
			} catch (IOException e) {
				// After an IOException the result stays at its initial 0x05.
				SealLogger.log("transmit catch Exception : " + e.getMessage());
			}
		}

		return result;
	}

	@Override
	public long disconnect() {
		// Returns 0x04 if close() throws, and 0 otherwise.
		long result = 0x04;

		try {
			tag.close();
			result = 0;
		} catch (IOException e) {
		}

		return result;
	}
}

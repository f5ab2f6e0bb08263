/*
 * Gives the public reader API. Each call is passed directly to a ReaderManager built on the given
 * Transport, and its long result code is returned unchanged. The constructor also turns logging
 * off through a static call, so building an instance changes the SealLogger setting.
 */
package com.selravel.reader;

import com.selravel.core.ReaderManager;
import com.selravel.core.SealLogger;
import com.selravel.defines.SealInfo;
import com.selravel.defines.Text;
import com.selravel.transport.Transport;

public class SealReader {

	private ReaderManager manager = null;
	private Transport transport = null;

	/**
	 * Get API version.
	 */
	public static String getVersion() {
		return "2.6(20180206)";
	}

	/**
	 * Setup reader environment.
	 */
	public SealReader(Transport transport) {
		manager = new ReaderManager(transport);
		this.transport = transport;

		SealLogger.setLogEnabled(false);
	}

	public long getCardId(Text text) {
		return manager.getCardId(text);
	}

	public long getSealInfo(String info, SealInfo sealInfo) {
		return manager.getSealInfo(info, sealInfo);
	}

	public long getToken2(String token1, String rr,
			String rc, Text text) {
		return manager.getToken2(token1, rr, rc, text);
	}

	public long connect() {
		return manager.connect();
	}

	public long getRandom(Text text) {
		return manager.getRandom(text);
	}

	/**
	 * Drop the connection between transport and card.
	 */
	public long disconnect() {
		return manager.disconnect();
	}
}

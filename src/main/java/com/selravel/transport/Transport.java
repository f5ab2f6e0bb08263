package com.selravel.transport;

import com.selravel.defines.ImageData;

/**
 * Results are long codes where 0 means success. transceive puts the response body in data and the
 * trailing two status bytes in sw.
 */
public abstract class Transport {
	/**
	 * Abstract function to control the transport connection between your
	 * application and card.
	 */
	public abstract long connect();

	/**
	 * Abstract APDU communication channel, you have to reimplement in your
	 * application.
	 */
	public abstract long transceive(byte[] apdu, ImageData data, ImageData sw);

	/**
	 * Abstract function to control the transport connection between your
	 * application and card.
	 */
	public abstract long disconnect();
}

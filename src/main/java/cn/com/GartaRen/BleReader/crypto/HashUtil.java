/*
 * Wraps java.security MessageDigest. Each call gets a new SHA-1 instance, so calls share no state.
 */
package cn.com.GartaRen.BleReader.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/**
	 * SHA-1 of data, 20 bytes.
	 */
	public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}
}

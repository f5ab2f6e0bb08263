package cn.com.GartaRen.BleReader.crypto;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * SM4 block operations on bouncycastle's engine, and PKCS#7 padding.
 */
public class BlockCipher {

	/**
	 * Expands a 16-byte key into keySchedule for encryption.
	 */
	public static void expandKey(SM4Engine keySchedule, byte[] key) {
		keySchedule.init(true, new KeyParameter(key));
	}

	/**
	 * Encrypts one 16-byte block.
	 */
	public static void processBlock(SM4Engine keySchedule, byte[] in, byte[] out) {
		keySchedule.processBlock(in, 0, out, 0);
	}

	/**
	 * Mode 1 appends PKCS#7 padding to a whole block; mode 0 strips it.
	 */
	public static byte[] pad(byte[] data, int mode) {
		if (mode == 1) {
			int n = 16 - data.length % 16;
			byte[] out = Arrays.copyOf(data, data.length + n);
			Arrays.fill(out, data.length, out.length, (byte) n);
			return out;
		}
		int n = data.length == 0 ? 0 : data[data.length - 1] & 0xFF;
		if (n < 1 || n > 16 || n > data.length) {
			throw new IllegalArgumentException("bad padding");
		}
		return Arrays.copyOf(data, data.length - n);
	}
}

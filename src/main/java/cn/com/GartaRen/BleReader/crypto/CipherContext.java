package cn.com.GartaRen.BleReader.crypto;

import org.bouncycastle.crypto.engines.SM4Engine;

/**
 * State of one SM4 operation: mode 1 encrypts, 0 decrypts; keySchedule is the engine that holds
 * the expanded round keys.
 */
public class CipherContext {
	public boolean padding = false;
	public int mode = 1;
	public SM4Engine keySchedule = new SM4Engine();
}

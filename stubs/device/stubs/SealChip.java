package stubs;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for a seal's chip (a device): answers the APDUs of com.selravel.core.ReaderManager
 * from its card record. token1 must be SM4(key, the last random) for token2 = SM4(key, rr) to be
 * given; each random serves one authentication.
 */
public class SealChip {
	private static final byte[] AID = { (byte) 0xF0, 0x53, 0x45, 0x41, 0x4C, 0x30, 0x31 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };

	private final byte[] cardId;
	private final byte[] key;
	private final SecureRandom random = new SecureRandom();
	private boolean selected = false;
	private byte[] lastRandom = null;

	public SealChip(byte[] cardId, byte[] key) {
		this.cardId = cardId;
		this.key = key;
	}

	/**
	 * One block of SM4 with the card's key, as chip and server compute it.
	 */
	public static byte[] encryptBlock(byte[] key, byte[] block) {
		SM4Engine engine = new SM4Engine();
		engine.init(true, new KeyParameter(key));
		byte[] out = new byte[16];
		engine.processBlock(block, 0, out, 0);
		return out;
	}

	public synchronized byte[] transceive(byte[] apdu) {
		if (apdu.length < 4) {
			return sw(0x67, 0x00);
		}
		int cla = apdu[0] & 0xFF;
		int ins = apdu[1] & 0xFF;
		if (cla == 0x00 && ins == 0xA4) {
			selected = apdu.length >= 5 + AID.length
					&& Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + AID.length), AID);
			return selected ? OK : sw(0x6A, 0x82);
		}
		if (!selected) {
			return sw(0x69, 0x85);
		}
		if (cla == 0x80 && ins == 0xCA) {
			return withOk(cardId);
		}
		if (cla == 0x00 && ins == 0x84) {
			lastRandom = new byte[16];
			random.nextBytes(lastRandom);
			return withOk(lastRandom);
		}
		if (cla == 0x80 && ins == 0x82 && apdu.length >= 53) {
			byte[] rc = Arrays.copyOfRange(apdu, 5, 21);
			byte[] token1 = Arrays.copyOfRange(apdu, 21, 37);
			byte[] rr = Arrays.copyOfRange(apdu, 37, 53);
			boolean proven = lastRandom != null && Arrays.equals(rc, lastRandom)
					&& Arrays.equals(token1, encryptBlock(key, lastRandom));
			lastRandom = null;
			return proven ? withOk(encryptBlock(key, rr)) : sw(0x69, 0x82);
		}
		return sw(0x6D, 0x00);
	}

	private static byte[] withOk(byte[] data) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) 0x90;
		return out;
	}

	private static byte[] sw(int sw1, int sw2) {
		return new byte[] { (byte) sw1, (byte) sw2 };
	}
}

package com.selravel.core;

import com.selravel.defines.ImageData;
import com.selravel.defines.SealInfo;
import com.selravel.defines.Text;
import com.selravel.transport.Transport;
import com.selravel.util.HexUtil;

import java.io.UnsupportedEncodingException;

/**
 * The seal chip's commands over a Transport. Results are the codes ResultFormatter explains:
 * 0 success, transport codes as they come, 0x01 a command the chip refuses, 0x02 a bad argument
 * and 0x06 seal data whose LV fields do not parse. Byte values travel as HexUtil's hex text.
 */
public class ReaderManager {
	private static final long OK = 0;
	private static final long REFUSED = 0x01;
	private static final long BAD_PARAM = 0x02;
	private static final long LV_ERROR = 0x06;

	/** SELECT of the seal application (AID F0 "SEAL01"). */
	private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
			(byte) 0xF0, 0x53, 0x45, 0x41, 0x4C, 0x30, 0x31 };
	/** GET DATA: the 8-byte card id. */
	private static final byte[] GET_CARD_ID = { (byte) 0x80, (byte) 0xCA, 0x00, 0x00, 0x08 };
	/** GET CHALLENGE: a 16-byte random. */
	private static final byte[] GET_CHALLENGE = { 0x00, (byte) 0x84, 0x00, 0x00, 0x10 };
	/** Mutual authentication: rc, token1 and rr in, token2 out. */
	private static final byte[] AUTH_HEADER = { (byte) 0x80, (byte) 0x82, 0x00, 0x00, 0x30 };

	private Transport transport = null;

	public ReaderManager(Transport transport) {
		this.transport = transport;
	}

	/**
	 * Opens the transport and selects the seal application.
	 */
	public long connect() {
		long ret = transport.connect();
		if (ret != OK) {
			return ret;
		}
		return command(SELECT, new ImageData());
	}

	/**
	 * Reads the card id.
	 */
	public long getCardId(Text text) {
		return commandForHex(GET_CARD_ID, text);
	}

	/**
	 * Gets a fresh random from the chip.
	 */
	public long getRandom(Text text) {
		return commandForHex(GET_CHALLENGE, text);
	}

	/**
	 * Hands the server's token1 and rr, with the chip's own random rc, to the chip, which answers
	 * token2 only when token1 matches that random.
	 */
	public long getToken2(String token1, String rr, String rc, Text out) {
		byte[] t1 = fromHex(token1);
		byte[] r = fromHex(rr);
		byte[] c = fromHex(rc);
		if (t1 == null || r == null || c == null || t1.length != 16 || r.length != 16
				|| c.length != 16 || out == null) {
			return BAD_PARAM;
		}

		byte[] apdu = new byte[AUTH_HEADER.length + 48 + 1];
		System.arraycopy(AUTH_HEADER, 0, apdu, 0, AUTH_HEADER.length);
		System.arraycopy(c, 0, apdu, 5, 16);
		System.arraycopy(t1, 0, apdu, 21, 16);
		System.arraycopy(r, 0, apdu, 37, 16);
		apdu[53] = 0x10;
		return commandForHex(apdu, out);
	}

	/**
	 * Parses the server's seal_plain_data, hex of LV fields (one length byte, then UTF-8 text) in
	 * SealInfo's order: revision, serial, name, userCompanyNameCHS, userCompanyNameMIN,
	 * userCompanyNameENG, approvalCompanyNameCHS, productCompanyNameCHS, productCompanyNameMIN,
	 * productCompanyNameENG, productDate, typeCode, materialCode, sealSpec, createTime, expireTime.
	 */
	public long getSealInfo(String info, SealInfo sealInfo) {
		if (info == null || info.isEmpty() || sealInfo == null) {
			return BAD_PARAM;
		}
		byte[] data = fromHex(info);
		if (data == null) {
			return LV_ERROR;
		}

		String[] fields = new String[16];
		int pos = 0;
		try {
			for (int i = 0; i < fields.length; i++) {
				int len = data[pos] & 0xFF;
				if (pos + 1 + len > data.length) {
					return LV_ERROR;
				}
				fields[i] = new String(data, pos + 1, len, "UTF-8");
				pos += 1 + len;
			}
			if (pos != data.length) {
				return LV_ERROR;
			}
			sealInfo.revision = Long.parseLong(fields[0]);
			sealInfo.createTime = Long.parseLong(fields[14]);
			sealInfo.expireTime = Long.parseLong(fields[15]);
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException
				| UnsupportedEncodingException ex) {
			return LV_ERROR;
		}
		sealInfo.serial = fields[1];
		sealInfo.name = fields[2];
		sealInfo.userCompanyNameCHS = fields[3];
		sealInfo.userCompanyNameMIN = fields[4];
		sealInfo.userCompanyNameENG = fields[5];
		sealInfo.approvalCompanyNameCHS = fields[6];
		sealInfo.productCompanyNameCHS = fields[7];
		sealInfo.productCompanyNameMIN = fields[8];
		sealInfo.productCompanyNameENG = fields[9];
		sealInfo.productDate = fields[10];
		sealInfo.typeCode = fields[11];
		sealInfo.materialCode = fields[12];
		sealInfo.sealSpec = fields[13];
		return OK;
	}

	public long disconnect() {
		return transport.disconnect();
	}

	private long commandForHex(byte[] apdu, Text text) {
		ImageData data = new ImageData();
		long ret = command(apdu, data);
		if (ret == OK) {
			if (data.bytes == null || data.bytes.length == 0) {
				return REFUSED;
			}
			text.text = HexUtil.toHexString(data.bytes);
		}
		return ret;
	}

	/**
	 * Sends one APDU; only status word 90 00 is success.
	 */
	private long command(byte[] apdu, ImageData data) {
		ImageData sw = new ImageData();
		long ret = transport.transceive(apdu, data, sw);
		if (ret != OK) {
			return ret;
		}
		if (sw.bytes == null || sw.bytes.length != 2 || sw.bytes[0] != (byte) 0x90
				|| sw.bytes[1] != 0x00) {
			SealLogger.log("refused: " + HexUtil.toHexString(apdu));
			return REFUSED;
		}
		return OK;
	}

	private static byte[] fromHex(String hex) {
		if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
			return null;
		}
		try {
			return HexUtil.fromHexString(hex);
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}

/*
 * Drives ReaderManager against a SealChip through an inline Transport. The Transport splits each
 * chip response into its data and its last two bytes, which serve as the status word. The failure
 * codes are checked through ResultFormatter's wording.
 */
package com.selravel.core;

import com.selravel.defines.ImageData;
import com.selravel.defines.ResultFormatter;
import com.selravel.defines.SealInfo;
import com.selravel.defines.Text;
import com.selravel.transport.Transport;
import com.selravel.util.HexUtil;

import org.junit.Test;

import java.util.Arrays;

import stubs.SealChip;

import static org.junit.Assert.assertEquals;

public class ReaderManagerTest {
	private static final String ZEROS = "00000000000000000000000000000000";
	private final SealChip chip = new SealChip(HexUtil.fromHexString("5EA1000000000001"),
			new byte[16]);
	private final ReaderManager manager = new ReaderManager(new Transport() {
		public long connect() {
			return 0;
		}

		public long transceive(byte[] apdu, ImageData data, ImageData sw) {
			byte[] out = chip.transceive(apdu);
			sw.bytes = Arrays.copyOfRange(out, out.length - 2, out.length);
			data.bytes = Arrays.copyOf(out, out.length - 2);
			return 0;
		}

		public long disconnect() {
			return 0;
		}
	});

	@Test
	public void failuresGiveTheCodesResultFormatterWords() {
		// 0A41 declares a 10-byte field but carries only one byte. 1 + 10 exceeds the 2 bytes
		// available, so getSealInfo returns the LV error.
		assertEquals("印章信息解析失败，LV解析失败。", ResultFormatter.formatResult("印章信息解析",
				manager.getSealInfo("0A41", new SealInfo())));

		assertEquals(0, manager.connect());
		Text rc = new Text();
		assertEquals(0, manager.getRandom(rc));
		// A token1 of zeros is not what the chip accepts for the random it issued. The chip's
		// status word fails, and getToken2 returns the refused code.
		assertEquals("获取Token2失败，无效的或不支持的指令。", ResultFormatter.formatResult("获取Token2",
				manager.getToken2(ZEROS, ZEROS, rc.text, new Text())));

		// XYZ has odd length, so fromHex gives null. The bad-parameter code comes back before any
		// APDU is sent.
		assertEquals("获取Token2失败，参数错误。", ResultFormatter.formatResult("获取Token2",
				manager.getToken2("XYZ", ZEROS, rc.text, new Text())));
	}
}

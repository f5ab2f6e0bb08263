/*
 * Checks BleReader.detectReaderType on advertised names. X8_ names and GASK101 or GASK103 names
 * give 0, GASK102 gives 1, and names that are short, lowercase, of an unknown model, of the wrong
 * length or null give -1.
 */
package com.selravel.ble;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BleReaderTest {

	@Test
	public void readerNamesMapToTheirFamily() {
		assertEquals(0, BleReader.detectReaderType("X8_0002"));
		assertEquals(0, BleReader.detectReaderType("GASK101000000000001"));
		assertEquals(1, BleReader.detectReaderType("GASK102000000000001"));
		assertEquals(0, BleReader.detectReaderType("GASK103000000000001"));

		assertEquals(-1, BleReader.detectReaderType("X8_"));
		assertEquals(-1, BleReader.detectReaderType("x8_0002"));
		assertEquals(-1, BleReader.detectReaderType("GASK104000000000001"));
		// The accepted GASK names have 19 characters. This 18-character name and the 20-character
		// one below are rejected.
		assertEquals(-1, BleReader.detectReaderType("GASK10200000000001"));
		assertEquals(-1, BleReader.detectReaderType("GASK1020000000000001"));
		assertEquals(-1, BleReader.detectReaderType(null));
	}
}

/*
 * Converts between byte arrays and upper-case hex strings through BigInteger, plus a
 * bounds-checked slice helper that returns null instead of throwing.
 */
package com.selravel.util;

import java.math.BigInteger;
import java.util.Arrays;

public class HexUtil {
    public static String toHexString(byte[] buffer) {
        return toHexString(buffer, buffer.length);
    }

    public static String toHexString(byte[] buffer, int count) {
        if (buffer == null || count > buffer.length) {
            throw new IllegalArgumentException("invalid param");
        }

        // 前置0x10以保留前导零，转换后再去掉
        byte[] data = new byte[count + 1];
        // The leading 0x10 stops BigInteger from dropping leading zero bytes and makes its text
        // start with "10", which substring(2) removes: {0x00, 0xAB} becomes "1000ab", then "00AB".
        data[0] = 0x10;

        System.arraycopy(buffer, 0, data, 1, count);
        BigInteger bi = new BigInteger(1, data);

        return bi.toString(16).substring(2).toUpperCase();
    }

    public static byte[] fromHexString(String str) {
        if (str == null || str.isEmpty()) {
            throw new IllegalArgumentException("invalid param");
        }

        // Same trick in reverse: "00AB" parses as 0x1000AB, whose bytes {0x10, 0x00, 0xAB} lose
        // the first one to give {0x00, 0xAB}.
        BigInteger bi = new BigInteger("10" + str, 16);
        byte[] array = bi.toByteArray();

        return Arrays.copyOfRange(array, 1, array.length);
    }

    public static byte[] copyRange(byte[] original, int from, int length) {
        byte[] result = null;

        if (original != null && from >= 0 && length >= 0 && (from + length <= original.length)) {
            result = Arrays.copyOfRange(original, from, from + length);
        }

        return result;
    }
}

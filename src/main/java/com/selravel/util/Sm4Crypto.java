package com.selravel.util;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * SM4 (ECB, PKCS#7 padding) decryption with bouncycastle's engine.
 */
public class Sm4Crypto {
    private static Sm4Crypto instance = null;

    private byte[] key = null;

    public static synchronized Sm4Crypto getInstance() {
        if (instance == null) {
            instance = new Sm4Crypto();
        }
        return instance;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Returns the plain text, or null for a missing or wrong-sized key or data that does not
     * decrypt.
     */
    public byte[] decrypt(byte[] data) {
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(),
                    new PKCS7Padding());
            cipher.init(false, new KeyParameter(key));
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int len = cipher.processBytes(data, 0, data.length, out, 0);
            len += cipher.doFinal(out, len);
            return Arrays.copyOf(out, len);
        } catch (Exception ex) {
            return null;
        }
    }
}

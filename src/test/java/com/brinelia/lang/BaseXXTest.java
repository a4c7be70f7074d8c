/*
 * Checks the three BaseXX alphabets. Text and bytes round-trip under the same key, another key
 * does not give the text back, and weak keys are refused. parse and parseBase64 inflate gzip data,
 * but they also read text that was never compressed.
 */
package com.brinelia.lang;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BaseXXTest {
    private static final String KEY = "k3y-for-tests";
    private static final String TEXT = "héllo 你好, data #42";

    @Test
    void encryptDecryptRoundTripsInEveryAlphabet() {
        for (BaseXX base : new BaseXX[]{BaseXX.createBase66(), BaseXX.createBase77(), BaseXX.createBase88()}) {
            String cipher = base.encrypt(TEXT, KEY);
            assertNotEquals(TEXT, cipher);
            assertEquals(TEXT, base.decrypt(cipher, KEY));
            // A wrong key gives other text here rather than an exception.
            assertNotEquals(TEXT, base.decrypt(cipher, "other-k3y-1"));
            // The bytes include 0, 0x80 and 0xff, so values outside the ASCII range must come back
            // unchanged too.
            byte[] bytes = {0, 1, (byte) 0x80, (byte) 0xff, 127};
            assertArrayEquals(bytes, base.decryptData(base.encryptData(bytes, KEY), KEY));
        }
        BaseXX base66 = BaseXX.createBase66();
        String cipher = base66.encrypt(TEXT, KEY);
        // One extra character after a valid cipher makes decrypt throw.
        assertThrows(RuntimeException.class, () -> base66.decrypt(cipher + "~", KEY));
        assertEquals("", base66.decrypt(base66.encrypt("", KEY), KEY));
    }

    @Test
    void weakKeysAreRefused() {
        BaseXX base = BaseXX.createBase66();
        for (String key : new String[]{null, " ", "ab1!", "abcdefgh", "12345678", "Root1234"}) {
            // The key is the assertion message, so a failure names the key that was let through.
            assertThrows(IllegalArgumentException.class, () -> base.encrypt(TEXT, key), String.valueOf(key));
        }
        String cipher = base.encrypt(TEXT, KEY);
        // decrypt checks the key as well, not only encrypt.
        assertThrows(IllegalArgumentException.class, () -> base.decrypt(cipher, "short1"));
    }

    @Test
    void parseInflatesGzipData() throws Exception {
        BaseXX base = BaseXX.createBase77();
        String packed = base.encryptData(Gzip.compress(TEXT.getBytes(StandardCharsets.UTF_8)), KEY);
        assertEquals(TEXT, base.parse(packed, KEY));
        // decrypt does not inflate, so on packed data it gives other text than parse does.
        assertNotEquals(TEXT, base.decrypt(packed, KEY));
        assertEquals(TEXT, base.parse(base.encrypt(TEXT, KEY), KEY));
    }

    @Test
    void parseBase64InflatesGzipAndReadsPlainText() throws Exception {
        Base64.Encoder encoder = Base64.getEncoder();
        assertEquals(TEXT, BaseXX.parseBase64(encoder.encodeToString(Gzip.compress(TEXT.getBytes(StandardCharsets.UTF_8)))));
        assertEquals(TEXT, BaseXX.parseBase64(encoder.encodeToString(TEXT.getBytes(StandardCharsets.UTF_8))));
    }
}

/*
 * Checks that Gzip round-trips bytes, strings and empty input. Also checks that isCompressed tells
 * packed bytes from raw ones, and that unpacking raw bytes throws.
 */
package com.brinelia.lang;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GzipTest {

    @Test
    void bytesRoundTrip() throws Exception {
        byte[] data = "héllo 你好".repeat(50).getBytes(StandardCharsets.UTF_8);
        byte[] packed = Gzip.compress(data);
        assertTrue(Gzip.isCompressed(packed));
        assertFalse(Gzip.isCompressed(data));
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, Gzip.decompress(packed));
        assertArrayEquals(new byte[0], Gzip.decompress(Gzip.compress(new byte[0])));
        assertThrows(RuntimeException.class, () -> Gzip.decompress(data));
    }

    @Test
    void stringsRoundTrip() {
        assertEquals("hello", Gzip.decompress(Gzip.compress("hello")));
        assertEquals("héllo 你好", Gzip.decompress(Gzip.compress("héllo 你好")));
        // The compressed string holds one char per byte, so its ISO-8859-1 bytes are the gzip
        // stream again.
        assertTrue(Gzip.isCompressed(Gzip.compress("hello").getBytes(StandardCharsets.ISO_8859_1)));
    }
}

/*
 * Compresses and decompresses gzip data in memory. The String forms carry the compressed bytes as
 * ISO-8859-1 text, and a header test lets BaseXX.parse decide whether to gunzip a payload.
 */
package com.brinelia.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {

    //region Full
    public static String compress(String str){
        try{
            // ISO-8859-1 maps each byte 0 to 255 to one char and back, so decompress(String)
            // recovers the exact bytes, which UTF-8 would alter.
            return new String(compress(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
        }catch (Exception err){
            throw new RuntimeException(err);
        }
    }
    public static String decompress(String str){
        try{
            return new String(decompress(str.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.UTF_8);
        }catch(Exception err){
            throw new RuntimeException(err);
        }
    }
    public static byte[] compress(byte[] data) throws Exception {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            // finish writes the gzip trailer before the buffer is read out.
            gzip.finish();
            gzip.close();
            byte[] b = bos.toByteArray();
            bos.close();
            return b;
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    public static byte[] decompress(byte[] data){
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            byte[] buf = new byte[1024];
            int n;
            try {
                // Reading stops only when read returns -1, at end of stream.
                while ((n = gzip.read(buf)) >= 0) {
                    bos.write(buf, 0, n);
                }
            } finally {
                gzip.close();
            }
            byte[] b = bos.toByteArray();
            bos.close();
            return b;
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    public static boolean isCompressed(byte[] data){
        if(null==data)return false;
        if(data.length>=2){
            // Null input or input shorter than two bytes returns false.
            return data[0] == (byte)0x1f && data[1] == (byte)0x8b;
        }
        return false;
    }
    //endregion
}

/*
 * Turns text or bytes into a keyed, reversible string over a chosen alphabet, and reads such
 * strings back. On the way out, a key is stretched into 32 bytes. Its first 8 bytes are put in
 * front of the data, every byte is scrambled with that key, and the result is packed bitwise into
 * alphabet characters. The reading methods undo these steps in reverse order and drop the 8
 * leading bytes. Instances are immutable apart from name, and the pre-built ones are shared
 * through a static cache. A static helper decodes standard Base64 and gunzips the result when it
 * carries the gzip header.
 */
package com.brinelia.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * 加解密工具类
 */
public class BaseXX {
    /**
     * Alphabets for the pre-built instances. charSetSize, and from it the name and bitsPerChar,
     * come from each string's real length, not from the constant's label.
     */
    private static final String CHARS_66 = "3Kp7mZ9cY2xVjqBhL8QwT5RtAuE6nFsD4gP1oGzCkIvH0yNaWbXfSlUrJeMi!@+/";
    private static final String CHARS_77 = "7wQpN2vGzL4Rt8BxCmK1YjFqE9PsTaUk6oZlDeWhV3cI5yXfHnAg0MibSru()^*%!+@-=#_&$";
    private static final String CHARS_88 = "Kn4hZ2aBx9jLyP8cQwFe6vGzT1rNmU3sD5ptEqY7kVbXlIoCuR0SfHiWAgMd<.>?:,;|{}[]()^*%_-=+/@!#$&";
    // 预定义常用Base实例缓存
    private static final Map<String, BaseXX> CACHE = new ConcurrentHashMap<>();

    // 为常用的Base实例添加缓存
    static {
        // 预缓存常用的Base66、Base77和Base88实例
        CACHE.put("Base66", new BaseXX(CHARS_66));
        // CACHE is declared above this block, so the map already exists when these puts run. The
        // pre-built entries and create() share this one map.
        CACHE.put("Base77", new BaseXX(CHARS_77));
        CACHE.put("Base88", new BaseXX(CHARS_88));
    }
    /**
     * Set only by the single-string constructor, as "Base" followed by the alphabet length.
     */
    private String name;
    private final String charSet;
    /**
     * A character's position in charSet is the value it stands for, so positions must be unique;
     * both constructors reject duplicates.
     */
    private final int charSetSize;
    /**
     * floor(log2(size)): e.g. 100 characters gives 6, because 64 <= 100 < 128. encode only emits
     * indexes below 2^bitsPerChar, so characters past that position never appear in output.
     */
    private final int bitsPerChar;

    // 构造函数
    public BaseXX(String charSet) {
        // An empty alphabet is refused before any size or log is computed from it.
        if (charSet == null || charSet.isEmpty()) {
            throw new IllegalArgumentException("Character set cannot be empty");
        }
        this.charSet = charSet;
        this.charSetSize = charSet.length();
        this.bitsPerChar = (int) Math.floor(Math.log(charSetSize) / Math.log(2));

        // 检查字符集中是否有重复字符
        if (hasDuplicateChars(charSet)) {
            throw new IllegalArgumentException("Character set contains duplicate characters");
        }
        this.name = "Base"+charSetSize;
    }


    /**
     * The name is matched case-insensitively, and only together with its exact size: ("BASE64",
     * 64) gives the standard Base64 alphabet, while ("base64", 65) falls through to the generated
     * printable-ASCII set.
     */
    public BaseXX(String name,int charSize) {
        String selectedCharSet;
        if("base64".equalsIgnoreCase(name) && charSize==64){
            StringBuilder sb = new StringBuilder();
            // 生成大写字母 A-Z
            for (char c = 'A'; c <= 'Z'; c++) {
                sb.append(c);
            }
            // 生成小写字母 a-z
            for (char c = 'a'; c <= 'z'; c++) {
                sb.append(c);
            }
            // 生成数字 0-9
            for (char c = '0'; c <= '9'; c++) {
                sb.append(c);
            }
            // 添加 +/ 符号
            sb.append("+/");
            selectedCharSet = sb.toString();
        } else if("base66".equalsIgnoreCase(name) && charSize==66){
            selectedCharSet = CHARS_66;
        } else if("base77".equalsIgnoreCase(name) && charSize==77){
            selectedCharSet = CHARS_77;
        } else if("base88".equalsIgnoreCase(name) && charSize==88){
            selectedCharSet = CHARS_88;
        }else{
            // Printable ASCII starting at space: e.g. charSize 10 gives space through ')', codes
            // 32 to 41.
            StringBuilder sb = new StringBuilder();
            // 默认生成可打印ASCII字符（从空格32到~126）
            char startChar = ' ';
            for (int i = 0; i < charSize && (startChar + i) <= 126; i++) {
                sb.append((char)(startChar + i));
                if(i>=charSize-1){
                    break;
                }
            }
            // 如果还不够，从 ! 开始继续补充字符
            if(sb.length() < charSize) {
                char additionalStart = 33; // ! 开始
                for (int i = sb.length(); i < charSize && (additionalStart + i - sb.length()) <= 126; i++) {
                    sb.append((char)(additionalStart + i - sb.length()));
                    if(sb.length()>=charSize){
                        break;
                    }
                }
            }
            selectedCharSet = sb.toString();
        }

        this.charSet = selectedCharSet;
        this.charSetSize = charSet.length();
        // For the predefined names this is the constant's real length, which may differ from
        // charSize.
        this.bitsPerChar = (int)Math.floor(Math.log(charSetSize) / Math.log(2));

        // 检查字符集中是否有重复字符
        if (hasDuplicateChars(charSet)) {
            throw new IllegalArgumentException("Character set contains duplicate characters");
        }
    }

    /**
     * Builds a separate instance with the same alphabet as the cached "Base66" entry rather than
     * returning that entry.
     */
    public BaseXX(){
        this(CHARS_66);
    }

    // 便捷方法：创建Base66
    public static BaseXX createBase66() {
        // Every caller receives the same shared instance from the cache.
        return CACHE.get("Base66");
    }

    // 便捷方法：创建Base77
    public static BaseXX createBase77() {
        return CACHE.get("Base77");
    }
    // 便捷方法：创建Base88
    public static BaseXX createBase88() {
        return CACHE.get("Base88");
    }
    // 便捷方法：创建自定义字符集的Base
    public static BaseXX create(String name, int charSize) {
        // The key joins name and size, e.g. "base66" and 66 give "base6666". That is a different
        // entry from the pre-built "Base66", so a new instance is built and kept.
        String key = name+charSize;
        return CACHE.computeIfAbsent(key, k -> new BaseXX(name, charSize));
    }

    /**
     * 加密方法
     * @param plainText 明文
     * @param key 密钥
     * @return 加密后的字符串
     */
    public String encrypt(String plainText, String key) {
        // A null plaintext returns "" without checking the key. An empty plaintext still yields
        // the 8 salt bytes, so its output is not empty.
        if (plainText == null) {
            return "";
        }

        // This call is outside the try, so a rejected key reaches the caller as the original
        // IllegalArgumentException. Failures inside the try are wrapped in RuntimeException
        // instead.
        validateKey(key);

        try {
            // 使用密钥生成加密参数
            byte[] derivedKey = deriveKey(key);
            // The salt is the first 8 bytes of the derived key, so it depends only on the key. The
            // same plaintext and key therefore always produce the same output.
            byte[] salt = generateSalt(derivedKey);

            // 组合盐值和数据
            byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
            // Layout: 8 salt bytes, then the UTF-8 data. All decrypting methods skip exactly these
            // first 8 bytes.
            byte[] saltedData = concat(salt, data);

            // 字节级混淆处理
            byte[] confused = byteConfusion(saltedData, derivedKey);

            // 编码为字符串
            return encode(confused);
        } catch (Exception e) {
            throw new RuntimeException("Encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Byte-array counterpart of encrypt, read back by decryptData. For n data bytes, n + 8 bytes
     * are scrambled and packed; at 6 bits per character that is ceil(8(n + 8) / 6) characters.
     */
    public String encryptData(byte[] data, String key) {
        if (data == null) {
            return "";
        }

        validateKey(key);

        try {
            byte[] derivedKey = deriveKey(key);
            byte[] salt = generateSalt(derivedKey);
            byte[] saltedData = concat(salt, data);
            byte[] confused = byteConfusion(saltedData, derivedKey);
            return encode(confused);
        } catch (Exception e) {
            throw new RuntimeException("Encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Same steps as decrypt, but a payload starting with the gzip header is decompressed before
     * UTF-8 decoding, so both plain and compressed payloads read back as text.
     */
    public String parse(String cipherText, String key) {
        if (cipherText == null || cipherText.isEmpty()) {
            return "";
        }

        validateKey(key);

        try {
            // 使用密钥生成解密参数
            byte[] derivedKey = deriveKey(key);

            // 解码字符串
            byte[] confused = decode(cipherText);

            // 反向字节级混淆处理
            byte[] saltedData = reverseByteConfusion(confused, derivedKey);

            // 去除盐值
            if (saltedData.length < 8) {
                // Anything decoding to fewer than 8 bytes cannot hold the salt. This exception is
                // caught below and rethrown wrapped as "Decryption failed".
                throw new IllegalArgumentException("Invalid cipher text (too short)");
            }

            byte[] data = Arrays.copyOfRange(saltedData, 8, saltedData.length);

            if(Gzip.isCompressed(data)){
                data = Gzip.decompress(data);
            }

            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Decryption failed: " + e.getMessage(), e);
        }
    }


    /**
     * 解密方法
     * @param cipherText 密文
     * @param key 密钥
     * @return 解密后的明文
     */
    public String decrypt(String cipherText, String key) {
        // Exact inverse of encrypt. Unlike parse, it does not check for gzip, so compressed
        // payloads are decoded as UTF-8 unchanged.
        if (cipherText == null || cipherText.isEmpty()) {
            return "";
        }

        validateKey(key);

        try {
            // 使用密钥生成解密参数
            byte[] derivedKey = deriveKey(key);

            // 解码字符串
            byte[] confused = decode(cipherText);

            // 反向字节级混淆处理
            byte[] saltedData = reverseByteConfusion(confused, derivedKey);

            // 去除盐值
            if (saltedData.length < 8) {
                throw new IllegalArgumentException("Invalid cipher text (too short)");
            }

            byte[] data = Arrays.copyOfRange(saltedData, 8, saltedData.length);

            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Inverse of encryptData. Empty or null text yields an empty array without checking the key.
     */
    public byte[] decryptData(String cipherText, String key) {
        if (cipherText == null || cipherText.isEmpty()) {
            return new byte[0];
        }

        validateKey(key);

        try {
            byte[] derivedKey = deriveKey(key);
            byte[] confused = decode(cipherText);
            byte[] saltedData = reverseByteConfusion(confused, derivedKey);

            if (saltedData.length < 8) {
                throw new IllegalArgumentException("Invalid cipher text (too short)");
            }

            byte[] data = Arrays.copyOfRange(saltedData, 8, saltedData.length);
            return data;
        } catch (Exception e) {
            throw new RuntimeException("Decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * 编码为字符串
     */
    private String encode(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Holds bits not yet emitted. Shifting left may push old bits out of the int, but only the
        // low bitsInAccumulator bits, always fewer than bitsPerChar + 8, are read.
        int accumulator = 0;
        int bitsInAccumulator = 0;

        for (byte b : data) {
            // 确保字节值为非负整数
            int unsignedByte = b & 0xFF;

            accumulator = (accumulator << 8) | unsignedByte;
            bitsInAccumulator += 8;

            // Example with 6 bits per character and bytes 0xFF 0x00: the first byte emits index 63
            // and keeps 2 bits. The second emits 48 and keeps 4 bits, which the tail step below
            // pads to index 0.
            while (bitsInAccumulator >= bitsPerChar) {
                bitsInAccumulator -= bitsPerChar;
                int mask = (1 << bitsPerChar) - 1;
                int index = (accumulator >> bitsInAccumulator) & mask;

                // 安全检查，确保索引不会越界
                if (index >= charSetSize) {
                    throw new RuntimeException("Encoding error: index " + index +
                            " out of range for charset size " + charSetSize);
                }

                sb.append(charSet.charAt(index));
            }
        }

        // 处理剩余位
        if (bitsInAccumulator > 0) {
            int mask = (1 << bitsPerChar) - 1;
            // The leftover bits are shifted to the top of one last character and its low bits are
            // zero-filled. decode later discards those padding bits.
            accumulator <<= (bitsPerChar - bitsInAccumulator);
            int index = accumulator & mask;
            if (index < charSetSize) {
                sb.append(charSet.charAt(index));
            }
        }

        return sb.toString();
    }

    /**
     * 从字符串解码
     */
    private byte[] decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return new byte[0];
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int accumulator = 0;
        int bitsInAccumulator = 0;

        for (char c : encoded.toCharArray()) {
            // Each lookup scans the alphabet. An unknown character throws, and the public callers
            // wrap that in RuntimeException.
            int index = charSet.indexOf(c);
            if (index == -1) {
                throw new IllegalArgumentException("Invalid character in encoded string: " + c);
            }

            accumulator = (accumulator << bitsPerChar) | index;
            bitsInAccumulator += bitsPerChar;

            // Bytes are emitted only when 8 bits are complete, so fewer than 8 trailing bits, the
            // encode padding, are dropped. For example, 3 characters of 6 bits give 18 bits, which
            // is 2 bytes.
            while (bitsInAccumulator >= 8) {
                bitsInAccumulator -= 8;
                byte b = (byte) ((accumulator >> bitsInAccumulator) & 0xFF);
                out.write(b);
            }
        }

        return out.toByteArray();
    }

    /**
     * 从密钥派生加密密钥
     */
    private byte[] deriveKey(String key) {
        // 使用简单的密钥派生算法
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // The result is always 32 bytes, whatever the key length.
        byte[] baseKey = new byte[32];

        // 简单的密钥扩展
        for (int i = 0; i < 32; i++) {
            int value = 0;
            for (int j = 0; j < keyBytes.length; j++) {
                // Each key byte is weighted by its position plus the output index. int wraparound
                // on very long keys does not change the low byte kept below.
                value += (keyBytes[j] & 0xFF) * (i + j + 1);
            }
            value ^= (i * 7 + keyBytes.length * 13);
            baseKey[i] = (byte) (value & 0xFF);
        }

        // 多轮混淆
        byte[] enhancedKey = Arrays.copyOf(baseKey, baseKey.length);
        for (int round = 0; round < 3; round++) {
            // A fresh array each round means every read sees the previous round's bytes, not ones
            // already replaced in this round.
            byte[] tempKey = new byte[32];
            for (int i = 0; i < 32; i++) {
                int value = enhancedKey[i] & 0xFF;
                // An 8-bit rotate left by 3: e.g. 0x81 becomes 0x0C.
                value = ((value << 3) | (value >> 5)) & 0xFF; // 位旋转
                value ^= (enhancedKey[(i + 7) % 32] & 0xFF);   // XOR邻近字节
                value ^= (enhancedKey[(i + 13) % 32] & 0xFF);  // 再XOR另一个邻近字节
                // value << 1 can exceed 8 bits; the next line keeps only the low byte.
                value ^= (value << 1) ^ (value >> 1);          // 位交错
                tempKey[i] = (byte) (value & 0xFF);
            }
            enhancedKey = tempKey;
        }

        // 加入一个固定的盐值
        int fixedSalt = 0x5A; // 固定盐值
        for (int i = 0; i < 32; i++) {
            enhancedKey[i] ^= (fixedSalt + i) & 0xFF;
        }

        return enhancedKey;
    }

    /**
     * 生成盐值
     */
    private byte[] generateSalt(byte[] derivedKey) {
        // derivedKey is 32 bytes, so i % derivedKey.length is just i here.
        byte[] salt = new byte[8];
        for (int i = 0; i < 8; i++) {
            salt[i] = derivedKey[i % derivedKey.length];
        }
        return salt;
    }

    /**
     * 字节级混淆处理
     */
    private byte[] byteConfusion(byte[] data, byte[] key) {
        // Works on a copy, so the caller's array is left unchanged. All five steps below can be
        // inverted, and reverseByteConfusion undoes them in the opposite order.
        byte[] result = Arrays.copyOf(data, data.length);

        // 与密钥异或
        for (int i = 0; i < result.length; i++) {
            result[i] ^= key[i % key.length];
        }

        // 应用位旋转混淆
        for (int i = 0; i < result.length; i++) {
            int byteVal = result[i] & 0xFF;
            // The rotation amount is always 1 to 7, taken from the key byte for this position.
            int shiftAmount = (key[i % key.length] & 0xFF) % 7 + 1;

            // 位旋转操作
            result[i] = (byte) (((byteVal << shiftAmount) | (byteVal >> (8 - shiftAmount))) & 0xFF);
        }

        // 应用相邻字节交换混淆
        for (int i = 0; i < result.length - 1; i += 2) {
            // 按密钥决定是否交换相邻字节
            boolean shouldSwap = ((key[i % key.length] & 0xFF) + (key[(i + 1) % key.length] & 0xFF)) % 3 == 0;
            // Whether a pair is swapped depends only on the key and the position, never on the
            // data, so running the same test again swaps it back. With an odd length, the last
            // byte is never swapped.
            if (shouldSwap) {
                byte temp = result[i];
                result[i] = result[i + 1];
                result[i + 1] = temp;
            }
        }

        // 应用S-box变换
        byte[] sBox = generateSBox(key);
        for (int i = 0; i < result.length; i++) {
            result[i] = sBox[result[i] & 0xFF];
        }

        // 应用动态混淆 - 创建一个动态变化的混淆值
        for (int i = 0; i < result.length; i++) {
            // Adding i makes the mask differ between positions that share key bytes: e.g. index 0
            // uses k[0] + k[7], while index 32 uses k[0] + k[7] + 32.
            int dynamicKey = ((key[i % key.length] & 0xFF) + (key[(i + 7) % key.length] & 0xFF) + i) & 0xFF;
            result[i] ^= (byte)dynamicKey;
        }

        return result;
    }

    /**
     * 反向字节级混淆处理
     */
    private byte[] reverseByteConfusion(byte[] data, byte[] key) {
        byte[] result = Arrays.copyOf(data, data.length);

        // 反向应用动态混淆
        for (int i = 0; i < result.length; i++) {
            int dynamicKey = ((key[i % key.length] & 0xFF) + (key[(i + 7) % key.length] & 0xFF) + i) & 0xFF;
            result[i] ^= (byte)dynamicKey;
        }

        // 反向应用S-box变换 - 使用逆S-box
        byte[] sBox = generateSBox(key);
        // The S-box is rebuilt from the same key, so the inverse matches the table encryption
        // used.
        byte[] inverseSBox = generateInverseSBox(sBox);
        for (int i = 0; i < result.length; i++) {
            result[i] = inverseSBox[result[i] & 0xFF];
        }

        // 反向应用相邻字节交换混淆
        for (int i = 0; i < result.length - 1; i += 2) {
            // 再次交换以还原
            boolean shouldSwap = ((key[i % key.length] & 0xFF) + (key[(i + 1) % key.length] & 0xFF)) % 3 == 0;
            if (shouldSwap) {
                byte temp = result[i];
                result[i] = result[i + 1];
                result[i + 1] = temp;
            }
        }

        // 反向应用位旋转混淆
        for (int i = 0; i < result.length; i++) {
            int byteVal = result[i] & 0xFF;
            // Rotation is undone only after the swaps are undone, so each byte is back at the
            // index whose key byte rotated it.
            int shiftAmount = (key[i % key.length] & 0xFF) % 7 + 1;

            // 还原位旋转操作
            result[i] = (byte) (((byteVal >> shiftAmount) | (byteVal << (8 - shiftAmount))) & 0xFF);
        }

        // 反向与密钥异或
        for (int i = 0; i < result.length; i++) {
            result[i] ^= key[i % key.length];
        }

        return result;
    }

    /**
     * 生成S-box置换表
     */
    private byte[] generateSBox(byte[] key) {
        byte[] sBox = new byte[256];
        for (int i = 0; i < 256; i++) {
            sBox[i] = (byte) i;
        }

        int j = 0;
        // Starts from the identity table and only ever swaps entries, so the result is a
        // permutation of 0 to 255. generateInverseSBox relies on that.
        for (int i = 0; i < 256; i++) {
            j = (j + (sBox[i] & 0xFF) + (key[i % key.length] & 0xFF)) % 256;
            // 交换
            byte temp = sBox[i];
            sBox[i] = sBox[j];
            sBox[j] = temp;
        }

        return sBox;
    }

    /**
     * 生成逆S-box置换表
     */
    private byte[] generateInverseSBox(byte[] sBox) {
        byte[] inverseSBox = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Correct only because sBox holds each value exactly once; each inverse entry records
            // where that value sat.
            inverseSBox[sBox[i] & 0xFF] = (byte) i;
        }
        return inverseSBox;
    }

    /**
     * 验证密钥强度
     */
    private void validateKey(String key) {
        // The length rule counts chars, while deriveKey works on the UTF-8 bytes.
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }

        // 检查密钥长度
        if (key.length() < 8) {
            throw new IllegalArgumentException("Key must be at least 8 characters long");
        }

        // 检查密钥复杂性
        if (key.matches("^[a-zA-Z]+$")) {
            throw new IllegalArgumentException("Key must contain a mix of letters, numbers, or special characters");
        }

        // All-letter and all-digit keys are refused: "abcdefgh" fails, while "abcdefg1" passes.
        if (key.matches("^[0-9]+$")) {
            throw new IllegalArgumentException("Key must contain a mix of letters, numbers, or special characters");
        }

        // 检查常见弱密钥模式
        final String[] weakKeys = {"password", "12345678", "admin123", "root1234", "qwertyui"};
        // The match ignores case, so "PASSWORD" is refused too.
        for (String weak : weakKeys) {
            if (key.equalsIgnoreCase(weak)) {
                throw new IllegalArgumentException("Key is too weak (common pattern)");
            }
        }
    }

    /**
     * 检查字符集中是否有重复字符
     */
    private boolean hasDuplicateChars(String s) {
        // The table has one slot per possible char value, so any character can index it.
        boolean[] seen = new boolean[65536];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (seen[c]) {
                return true;
            }
            seen[c] = true;
        }
        return false;
    }

    /**
     * 合并两个字节数组
     */
    private byte[] concat(byte[] a, byte[] b) {
        // Callers always pass non-null arrays; the output is a followed by b.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Static and independent of any instance's alphabet or key.
     */
    public static String parseBase64(String data) {
        try {

            // The JDK decoder throws IllegalArgumentException on malformed input, which the
            // IOException handler below does not catch.
            byte[] compressed = Base64.getDecoder().decode(data);

            boolean gzip = false;
            if(compressed.length>=2){
                // The same two-byte gzip header test that Gzip.isCompressed performs.
                gzip = compressed[0] == (byte)0x1f && compressed[1] == (byte)0x8b;
            }
            if(gzip) {
                // 使用GZIP解压缩
                ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
                GZIPInputStream gis = new GZIPInputStream(bis);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;
                try {
                    while ((len = gis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                } finally {
                    gis.close();
                }
                bis.close();

                String result = bos.toString("UTF-8");
                bos.close();
                return result;
            }
            else{
                return new String(compressed, "UTF-8");
            }
        } catch (IOException e) {
            // 处理异常
            throw new RuntimeException("解压失败", e);
        }
    }

}

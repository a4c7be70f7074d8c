/*
 * Issues and verifies HS512-signed JWTs made of a base64url header, payload and signature joined
 * by dots. The constructor writes the derived HMAC key and the lifetime into static fields, so it
 * must run before any token is built or checked, and a later construction replaces both for every
 * caller. create and generateToken add iat and exp to the claims and hand them to createToken,
 * which signs through hmacSha512. getClaimByToken reverses that path, and isTokenExpired(String)
 * builds on it.
 */
package com.brinelia.lang;

import com.brinelia.logger.Logs;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/// JWT 相关
public class JwtToken {
    /**
     * Key bytes for every HMAC call; after construction at least 64 bytes, because shorter secrets
     * are expanded by strengthenKey.
     */
    private static byte[] secretKeyBytes;
    /**
     * Token lifetime in seconds, added to the issue time in epoch seconds.
     */
    private static long expire;

    public JwtToken(String secret, long expire) {
        secretKeyBytes = strengthenKey(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8), 64);
        JwtToken.expire = expire;
        Logs.writeLog("gechier:jwt->secret(length):" + secretKeyBytes.length + ",expire:" + expire,"JwtToken");
    }
    
    /**
     * Keys of targetLength or longer are returned unchanged; shorter ones become exactly
     * targetLength bytes of chained SHA-512 digests, e.g. a 10-byte key with target 64 gives one
     * 64-byte digest and the loop never runs.
     */
    private static byte[] strengthenKey(byte[] originalKey, int targetLength) {
        try {
            if (originalKey.length >= targetLength) {
                return originalKey;
            }
            
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-512");
            byte[] result = new byte[targetLength];
            
            // 首先使用原始密钥
            byte[] hash = digest.digest(originalKey);
            System.arraycopy(hash, 0, result, 0, Math.min(hash.length, targetLength));
            
            // 如果扩展长度仍不足，继续哈希扩展
            int offset = hash.length;
            // Runs only when targetLength exceeds 64; each round hashes the previous digest and
            // copies as much as still fits.
            while (offset < targetLength) {
                hash = digest.digest(hash);
                System.arraycopy(hash, 0, result, offset, Math.min(hash.length, targetLength - offset));
                offset += hash.length;
            }
            
            return result;
        } catch (java.security.NoSuchAlgorithmException e) {
            // 如果哈希算法不可用，使用简单的填充方法
            byte[] result = new byte[targetLength];
            for (int i = 0; i < targetLength; i++) {
                // Repeats the key cyclically, so a 3-byte key abc becomes abcabc and so on up to
                // targetLength.
                result[i] = originalKey[i % originalKey.length];
            }
            return result;
        }
    }
    
    /**
     * Returns padded standard Base64, so 48 random bytes give 64 characters; used as a constructor
     * secret, these encode to 64 UTF-8 bytes and are kept without hashing.
     */
    public static String generateSecureKey(int keyLengthBytes) {
        // 生成强随机密钥
        byte[] key = new byte[keyLengthBytes];
        try {
            // 尝试使用强随机数生成器
            java.security.SecureRandom secureRandom = java.security.SecureRandom.getInstanceStrong();
            secureRandom.nextBytes(key);
        } catch (java.security.NoSuchAlgorithmException e) {
            // 回退到普通安全随机数生成器
            java.security.SecureRandom random = new java.security.SecureRandom();
            random.nextBytes(key);
        }
        
        // 返回Base64编码的密钥
        return java.util.Base64.getEncoder().encodeToString(key);
    }


    /**
     * 生成JWT令牌
     *
     * @param info 载荷内容
     * @return JWT令牌字符串
     */
    public static String create(com.brinelia.data.Record info) {
        Map<String, Object> payload = new HashMap<>();
        info.keySet().forEach(k->payload.put(k, info.get(k)));

        // 设置当前时间和过期时间
        long now = System.currentTimeMillis() / 1000;
        // Put after the record copy, so these override any iat or exp in info; e.g. now 1000 with
        // expire 3600 gives exp 4600.
        payload.put("iat", now);
        payload.put("exp", now + expire);
        return createToken(payload);
    }

    public static String generateToken(Long userId) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("sub", "" + userId);
        // 设置当前时间和过期时间
        long now = System.currentTimeMillis() / 1000;
        payload.put("iat", now);
        payload.put("exp", now + expire);
        return createToken(payload);
    }

    /**
     * 创建JWT令牌的核心方法
     */
    private static String createToken(Map<String, Object> payload) {
        // 创建头部
        Map<String, Object> header = new HashMap<>();
        header.put("alg", "HS512");
        header.put("typ", "JWT");

        // 对头部和载荷进行Base64编码
        String encodedHeader = encodeBase64(Json.toJson(header));
        String encodedPayload = encodeBase64(Json.toJson(payload));

        // 计算签名
        String signature = hmacSha512(encodedHeader + "." + encodedPayload);

        // 合并所有部分形成最终的JWT
        return encodedHeader + "." + encodedPayload + "." + signature;
    }

    /**
     * 从JWT令牌中获取声明内容
     *
     * @param token JWT令牌字符串
     * @return 声明内容
     */
    public static Map<String, Object> getClaimByToken(String token) {
        if (Strings.isBlank(token)) {
            return null;
        }
        // Everything up to the last Bearer is dropped and the rest trimmed, so Bearer abc.def.ghi
        // yields abc.def.ghi.
        if(token.contains("Bearer")) {
            var arr = token.split("Bearer");
            token = arr[arr.length-1].trim();
        }

        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return null;
            }

            String encodedHeader = parts[0];
            String encodedPayload = parts[1];
            String signature = parts[2];

            // 验证签名
            String calculatedSignature = hmacSha512(encodedHeader + "." + encodedPayload);
            // The signatures are compared as base64url strings, in constant time, so a differently
            // encoded signature fails.
            if (!java.security.MessageDigest.isEqual(calculatedSignature.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    signature.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                return null;
            }

            // 解码载荷
            com.brinelia.data.Record payload = Json.toObject(decodeBase64(encodedPayload), com.brinelia.data.Record.class);

            // 检查过期时间
            if (!payload.containsKey("exp")) {
                // Tokens without exp are accepted with no time limit.
                return payload;
            }
            // Read through toString, so any value whose text is a whole number works; other text
            // throws and the catch returns null.
            long expTime = Long.parseLong(payload.get("exp").toString());
            // Strictly less than, so a token is still valid during the second equal to exp.
            if (expTime < System.currentTimeMillis() / 1000) {
                return null;
            }

            return payload;
        } catch (Exception e) {
            // Decoding, parsing and signing failures all end here and yield null instead of
            // propagating.
            Logs.writeLog("验证JWT令牌失败: " + e.getMessage(), "JwtToken");
            return null;
        }
    }

    /**
     * 判断令牌是否已过期
     *
     * @param expiration 过期时间
     * @return 是否过期
     */
    public static boolean isTokenExpired(Date expiration) {
        return expiration.getTime() / 1000 < System.currentTimeMillis() / 1000;
    }

    /**
     * 判断令牌是否已过期
     *
     * @param token JWT令牌字符串
     * @return 是否过期
     */
    public static boolean isTokenExpired(String token) {
        Map<String, Object> payload = getClaimByToken(token);
        // getClaimByToken already returns null for expired or invalid tokens, so those count as
        // expired; a valid token without exp is also reported as expired here.
        if (payload == null || !payload.containsKey("exp")) {
            return true;
        }
        long expTime = Long.parseLong(payload.get("exp").toString());
        return expTime < System.currentTimeMillis() / 1000;
    }

    /**
     * Base64编码
     */
    private static String encodeBase64(String data) {
        return java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Base64解码
     */
    private static String decodeBase64(String data) {
        // The URL decoder rejects + and / characters, and getClaimByToken turns that
        // IllegalArgumentException into null.
        return new String(java.util.Base64.getUrlDecoder().decode(data),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * 使用HMAC-SHA-512算法生成签名
     */
    private static String hmacSha512(String data) {
        try {
            javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA512");
            javax.crypto.spec.SecretKeySpec secretKey = new javax.crypto.spec.SecretKeySpec(
                    secretKeyBytes, "HmacSHA512");
            hmac.init(secretKey);
            byte[] hash = hmac.doFinal(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (java.security.NoSuchAlgorithmException | java.security.InvalidKeyException e) {
            Logs.writeLog("HMAC SHA-512签名失败: " + e.getMessage(), "JwtToken");
            // Unchecked, so create and generateToken pass it to their caller, while
            // getClaimByToken catches it.
            throw new RuntimeException("签名计算失败", e);
        }
    }


}

/*
 * Checks JwtToken, whose constructor sets the secret and the lifetime in seconds used by the
 * static create, getClaimByToken and isTokenExpired. Each test therefore builds one first, and the
 * last one built wins. A token that fails its checks, by signature, shape or expiry, gives null
 * claims.
 */
package com.brinelia.lang;

import com.brinelia.data.Record;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JwtTokenTest {
    private static final String SECRET = "jwt-test-secret";

    @Test
    void createdTokenGivesItsClaims() {
        new JwtToken(SECRET, 3600);
        String token = JwtToken.create(new Record("uid", 7).put("name", "张三").put("exp", 1));
        Map<String, Object> claims = JwtToken.getClaimByToken(token);
        assertNotNull(claims);
        assertEquals(7, ((Number) claims.get("uid")).intValue());
        assertEquals("张三", claims.get("name"));
        long iat = ((Number) claims.get("iat")).longValue();
        // The caller's exp of 1 is replaced: exp becomes iat plus the 3600-second lifetime.
        assertEquals(iat + 3600, ((Number) claims.get("exp")).longValue());
        assertFalse(JwtToken.isTokenExpired(token));

        assertEquals(claims, JwtToken.getClaimByToken("Bearer " + token));
    }

    @Test
    void tamperedOrMalformedTokensGiveNull() {
        new JwtToken(SECRET, 3600);
        String token = JwtToken.create(new Record("uid", 7));
        String[] parts = token.split("\\.");
        String forged = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"uid\":1,\"exp\":9999999999}".getBytes(StandardCharsets.UTF_8));
        // A swapped payload, a signature cut by one character, a missing signature part and blank
        // text all give null.
        assertNull(JwtToken.getClaimByToken(parts[0] + "." + forged + "." + parts[2]));
        assertNull(JwtToken.getClaimByToken(parts[0] + "." + parts[1] + "." + parts[2].substring(1)));
        assertNull(JwtToken.getClaimByToken(parts[0] + "." + parts[1]));
        assertNull(JwtToken.getClaimByToken(" "));

        new JwtToken("another-secret", 3600);
        assertNull(JwtToken.getClaimByToken(token));
        // A token that no longer verifies under the new secret also counts as expired.
        assertTrue(JwtToken.isTokenExpired(token));
    }

    @Test
    void expiredTokenGivesNull() {
        // A lifetime of -10 puts exp before iat, so the token is expired as soon as it is made.
        new JwtToken(SECRET, -10);
        String token = JwtToken.create(new Record("uid", 7));
        assertNull(JwtToken.getClaimByToken(token));
        assertTrue(JwtToken.isTokenExpired(token));
    }
}

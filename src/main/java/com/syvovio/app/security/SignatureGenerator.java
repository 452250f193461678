/*
 * Produces hex strings for request signing: generate keys HMAC-SHA256 with the token's UTF-8 bytes
 * and signs the decimal text of userId, while generateNonce draws 16 random bytes; both go through
 * toHex.
 */
package com.syvovio.app.security;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * WAP签名生成器
 * sig = HMAC-SHA256(key = token, data = userId)，小写十六进制；签发token的服务端可据此校验
 */
public final class SignatureGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SignatureGenerator() {
    }

    public static String generate(String token, int userId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHex(mac.doFinal(String.valueOf(userId).getBytes(StandardCharsets.UTF_8)));
    }

    public static String generateNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return toHex(bytes);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives exactly two lowercase digits, negative ones included: -1 becomes ff
            // and 10 becomes 0a, so a 16-byte nonce is 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

/* Stand-in for the maker's sog.base.commons library (not served by any registry): the digest the API
   signature (header Sign) is checked with, as a browser script would compute it. */
package sog.base.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JsUtils {

    private JsUtils() {
    }

    /** @return the SHA-1 of the UTF-8 bytes of s, as 40 lowercase hex digits */
    public static String hex_sha1(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }
}

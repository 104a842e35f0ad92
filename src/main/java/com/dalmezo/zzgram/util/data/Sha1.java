/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the digest as lower-case hex, rethrowing
 * any checked failure as a RuntimeException.
 */
package com.dalmezo.zzgram.util.data;

import java.security.MessageDigest;

public class Sha1 {

    /**
     * Lower-case hex SHA-1 of the text's UTF-8 bytes.
     */
    public static String getHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes exactly two hex digits, with the leading zero kept.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

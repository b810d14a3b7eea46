/*
 * Turns text into its SHA-256 digest written as hex.
 */
package com.caldaro.loginmanager.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtility {

    /**
     * Lower-case hex SHA-256 of the UTF-8 text, as stored in userList.txt.
     */
    public static String sha256Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and treats negative bytes as unsigned, so -1
                // gives "ff" and the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-256, so the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}

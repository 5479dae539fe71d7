/*
 * MD5 digests as 32-character lowercase hex. digest and toHex are package-private so FileUtils can
 * stream file content through the same hashing and formatting.
 */
package com.evrovex.screensync.demo.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，32位小写十六进制
 */
public class MD5 {

    public static String encode(String text) {
        // The text is hashed as its UTF-8 bytes.
        return toHex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static MessageDigest digest() {
        try {
            // A fresh instance on each call, since a MessageDigest holds running state.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF turns the signed byte into 0–255 so 0xFF prints "ff", and %02x pads to two
            // digits, giving 32 characters for 16 bytes.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}

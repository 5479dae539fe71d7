/*
 * Tells whether two dotted IPv4 strings share the same /24 network, with -1 marking any string
 * that fails parsing.
 */
package com.evrovex.screensync.demo.utils;

/**
 * IPv4网段判断
 */
public class IpV4Util {
    /**
     * As an int this value is negative, so when ANDed with a long it widens to all ones above the
     * low byte and still keeps the first three octets.
     */
    private static final int DEFAULT_MASK = 0xFFFFFF00;//255.255.255.0

    /**
     * 两个地址在默认掩码255.255.255.0下是否同一网段，地址不合法返回false
     */
    public static boolean checkSameSegmentByDefault(String ip, String otherIp) {
        long a = ipToLong(ip);
        long b = ipToLong(otherIp);
        return a >= 0 && b >= 0 && (a & DEFAULT_MASK) == (b & DEFAULT_MASK);
    }

    private static long ipToLong(String ip) {
        if (ip == null) {
            return -1;
        }
        // Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts and its empty last
        // part fails the digit check.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            // Each part needs one to three digits with a value of at most 255; leading zeros pass,
            // so "010" reads as 10.
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return -1;
            }
            // The first octet ends up in the highest byte; the largest result, 0xFFFFFFFF, fits a
            // long, so it never collides with -1.
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}

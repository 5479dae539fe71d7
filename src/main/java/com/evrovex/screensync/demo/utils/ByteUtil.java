/*
 * Stateless helpers that other classes combine to build and parse frames; the private constructor
 * prevents instances.
 */
package com.evrovex.screensync.demo.utils;

import java.util.Arrays;

/**
 * 协议帧的字节工具：2字节长度（高位在前）、和校验、数组拼接与查找
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * 长度转2字节，高位在前
     */
    public static byte[] intToBytes(int value) {
        // Only the low 16 bits survive: 300 gives 0x01 0x2C, and 70000 wraps to 0x11 0x70.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 从offset处读取2字节长度，高位在前
     */
    public static int bytesToInt(byte[] src, int offset) {
        // Masking with 0xFF stops sign extension, so 0x01 0x2C reads back as 300 and 0xFF 0xFF as
        // 65535.
        return ((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF);
    }

    public static byte[] addBytes(byte[]... arrays) {
        int length = 0;
        for (byte[] a : arrays) {
            length += a.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }
        return result;
    }

    /**
     * 和校验：所有字节相加取低8位
     */
    public static byte makeChecksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b;
        }
        // Signed bytes are summed, but the low 8 bits equal those of an unsigned sum. For example,
        // 0x10 and 0xF5 give 0x05.
        return (byte) sum;
    }

    /**
     * pattern在src中第一次出现的位置，没有返回-1
     */
    public static int byteIndexOf(byte[] src, byte[] pattern) {
        outer:
        for (int i = 0; i <= src.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (src[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * 消息体（命令2字节+内容+校验1字节）中的内容
     */
    public static byte[] getSubCmd(byte[] body) {
        // A body shorter than 3 bytes makes copyOfRange throw; exactly 3 bytes gives an empty
        // array.
        return Arrays.copyOfRange(body, 2, body.length - 1);
    }
}

/*
 * Gives byte arrays value semantics so they can serve as map keys, with equality and hash both
 * taken from the contents. The array is stored without copying, so changing it after use as a key
 * changes its hash.
 */
package com.evrovex.screensync.demo.socket;

import java.util.Arrays;

/**
 * 按内容比较的byte[]，用作命令表的键
 */
public final class ByteArrayWrapper {
    private final byte[] data;

    public ByteArrayWrapper(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayWrapper && Arrays.equals(data, ((ByteArrayWrapper) other).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}

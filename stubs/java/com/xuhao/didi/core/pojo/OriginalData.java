package com.xuhao.didi.core.pojo;

/** Stand-in for OkSocket (not served by any registry): the body of one frame as read. */
public class OriginalData {
    /**
     * Unlike OkSocket's, this keeps only the body, no head bytes.
     */
    private byte[] bodyBytes;

    public byte[] getBodyBytes() {
        return bodyBytes;
    }

    public void setBodyBytes(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }
}

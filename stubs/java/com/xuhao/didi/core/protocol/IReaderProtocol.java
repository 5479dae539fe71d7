package com.xuhao.didi.core.protocol;

import java.nio.ByteOrder;

/** Stand-in for OkSocket (not served by any registry): a frame is a fixed-size header, then the body length it reports. */
public interface IReaderProtocol {
    int getHeaderLength();

    int getBodyLength(byte[] header, ByteOrder byteOrder);
}

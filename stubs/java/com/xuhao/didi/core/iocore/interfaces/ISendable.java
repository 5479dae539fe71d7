package com.xuhao.didi.core.iocore.interfaces;

/** Stand-in for OkSocket (not served by any registry): something that can be sent as bytes. */
public interface ISendable {
    byte[] parse();
}

package com.xuhao.didi.core.exceptions;

/** Stand-in for OkSocket (not served by any registry): the read side of the connection failed. */
public class ReadException extends RuntimeException {
    public ReadException(String message) {
        super(message);
    }

    public ReadException(Throwable cause) {
        super(cause);
    }
}

package com.xuhao.didi.core.iocore.interfaces;

/** Stand-in for OkSocket (not served by any registry): the heartbeat frame sent by the PulseManager. */
public interface IPulseSendable extends ISendable {
}

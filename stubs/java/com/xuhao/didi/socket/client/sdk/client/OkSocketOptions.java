package com.xuhao.didi.socket.client.sdk.client;

import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.client.connection.NoneReconnect;

/** Stand-in for OkSocket (not served by any registry): connection options (pulse, timeout, frame reader). */
public class OkSocketOptions {
    private int pulseFeedLoseTimes = 5;
    private long pulseFrequency = 5000;
    private int connectTimeoutSecond = 3;
    private IReaderProtocol readerProtocol;

    public int getPulseFeedLoseTimes() {
        return pulseFeedLoseTimes;
    }

    public long getPulseFrequency() {
        return pulseFrequency;
    }

    public int getConnectTimeoutSecond() {
        return connectTimeoutSecond;
    }

    /**
     * Null unless setReaderProtocol was called, while OkSocket's options default to a reader
     * protocol with a length header.
     */
    public IReaderProtocol getReaderProtocol() {
        return readerProtocol;
    }

    public static class Builder {
        private final OkSocketOptions options = new OkSocketOptions();

        /** Only NoneReconnect exists here: the manager never reconnects by itself. */
        public Builder setReconnectionManager(NoneReconnect manager) {
            return this;
        }

        public Builder setPulseFeedLoseTimes(int times) {
            options.pulseFeedLoseTimes = times;
            return this;
        }

        public Builder setPulseFrequency(long millis) {
            options.pulseFrequency = millis;
            return this;
        }

        public Builder setConnectTimeoutSecond(int seconds) {
            options.connectTimeoutSecond = seconds;
            return this;
        }

        public Builder setReaderProtocol(IReaderProtocol protocol) {
            options.readerProtocol = protocol;
            return this;
        }

        public OkSocketOptions build() {
            return options;
        }
    }
}

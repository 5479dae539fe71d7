/*
 * Base class for outgoing socket messages. Subclass constructors set cmd and subCmd, and the final
 * parse method frames them as head, length, command, payload and a one-byte checksum.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.utils.ByteUtil;
import com.xuhao.didi.core.iocore.interfaces.ISendable;

public class DefaultSendBean implements ISendable {

    /**
     * The empty defaults let parse run even when a subclass leaves either array unset.
     */
    protected byte[] subCmd = new byte[0];
    protected byte[] cmd = new byte[0];

    public DefaultSendBean() {
    }

    public DefaultSendBean(byte[] cmd, byte[] subCmd) {
        this.cmd = cmd;
        this.subCmd = subCmd;
    }

    @Override
    public final byte[] parse() {
        byte[] head = SocketConstants.HEAD;//头
        // The length adds 3 to the head, cmd and subCmd sizes, so a 2-byte cmd with a 10-byte
        // payload gives head.length + 15.
        byte[] length = ByteUtil.intToBytes(head.length + cmd.length + subCmd.length + 3);//长度
        byte[] result = ByteUtil.addBytes(head, length, cmd);
        result = ByteUtil.addBytes(result, subCmd);
        // The checksum covers every byte before it, so it must be computed after the payload is
        // appended.
        byte[] crc = new byte[]{ByteUtil.makeChecksum(result)};
        result = ByteUtil.addBytes(result, crc);
        return result;
    }
}

/*
 * Builds the heartbeat frame for the socket library's pulse. It uses the same head, length and
 * checksum layout as DefaultSendBean, but with a fixed two-byte command and no payload.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.utils.ByteUtil;
import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;

public class PulseBean implements IPulseSendable {

    public PulseBean() {
    }

    @Override
    public byte[] parse() {
        byte[] head = SocketConstants.HEAD;//头
        byte[] cmd = new byte[]{(byte) 0xff, (byte) 0xff};
        // With a 2-byte command and no payload, the length value is head.length + 5.
        byte[] length = ByteUtil.intToBytes(head.length + cmd.length + 3);//长度
        byte[] result = ByteUtil.addBytes(head, length, cmd);
        byte[] crc = new byte[]{ByteUtil.makeChecksum(result)};
        result = ByteUtil.addBytes(result, crc);
        return result;
    }

}

/*
 * Checks the byte layout of outgoing frames: a 4-byte head, a 2-byte length of the whole frame, a
 * 2-byte command, the body and one checksum byte. It also checks that ByteUtil and CommonUtils
 * read those parts back.
 */
package com.evrovex.screensync.demo.socket.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.utils.ByteUtil;
import com.evrovex.screensync.demo.utils.CommonUtils;

import org.junit.Test;

import java.util.Arrays;

public class SendBeanTest {

    @Test
    public void pulseFrameIsHeadLengthCommandChecksum() {
        // Nine bytes in all: head, length 0x0009 = 9, command 0xFFFF and a checksum, with no body.
        assertArrayEquals(new byte[]{0x4F, 0x64, 0x69, 0x6E, 0x00, 0x09, (byte) 0xFF, (byte) 0xFF, (byte) 0x91},
                new PulseBean().parse());
    }

    @Test
    public void commandFrameReadsBackWithByteUtil() {
        byte[] frame = new RemoteBean("On").parse();
        // Three leading bytes force byteIndexOf to find the head at 3; the length at start + 4
        // then equals the full frame size.
        byte[] stream = ByteUtil.addBytes(new byte[]{1, 2, 3}, frame);
        int start = ByteUtil.byteIndexOf(stream, SocketConstants.HEAD);
        assertEquals(3, start);
        assertEquals(frame.length, ByteUtil.bytesToInt(stream, start + 4));
        byte[] body = Arrays.copyOfRange(frame, 6, frame.length);
        assertArrayEquals(SocketConstants.REMOTE_CONTROL, Arrays.copyOf(body, 2));
        assertEquals("{On}{}", new String(ByteUtil.getSubCmd(body)));
        // The checksum covers every byte except the last one.
        assertEquals(ByteUtil.makeChecksum(Arrays.copyOf(frame, frame.length - 1)), frame[frame.length - 1]);
        assertEquals(Arrays.asList("On", ""), CommonUtils.extractMessage(new String(ByteUtil.getSubCmd(body))));
        // The head must not occur inside the body, or a search of the stream could stop on a false
        // frame start.
        assertEquals(-1, ByteUtil.byteIndexOf(body, SocketConstants.HEAD));
    }

    @Test
    public void unregisterFrameCarriesOneZeroByte() {
        byte[] frame = new DeviceBean(SocketConstants.DEVICE_UNREGISTERED).parse();
        // Ten bytes: the nine of a bare frame plus one zero body byte.
        assertEquals(10, frame.length);
        assertEquals(10, ByteUtil.bytesToInt(frame, 4));
        assertEquals(0, frame[8]);
    }
}

/*
 * Tests SocketService and SocketAdapter against StandInPc on loopback. setUp starts the PC on a
 * free port and records every socket-related local broadcast in one list. Each test starts the
 * service through an intent carrying IP and port, then polls with await, idling the main looper so
 * broadcasts arrive. The tests cover the pulse and register flow, writing frames, mapping PC
 * frames to broadcasts, and restarting. They also cover the causes of a disconnection and an empty
 * port. Two tests call the reader protocol and the adapter directly, without a live link.
 */
package com.evrovex.screensync.demo.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.socket.bean.PulseBean;
import com.evrovex.screensync.demo.socket.bean.RemoteBean;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.pc.StandInPc;
import com.xuhao.didi.core.exceptions.ReadException;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.impl.client.ConnectionManager;
import com.xuhao.didi.socket.client.sdk.OkSocket;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    /**
     * Holds every broadcast in arrival order across all seven actions; several tests index into
     * it.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private StandInPc pc;
    private SocketService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, read back through getPort.
        pc = new StandInPc(0).start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{SocketConstants.SOCKET_CONNECT_SUCCESS, SocketConstants.SOCKET_DISCONNECTION,
                SocketConstants.SOCKET_RE_CONNECT, SocketConstants.RECEIVER_DEVICE_REGISTERED, SocketConstants.RECEIVER_REMOTE_CONTROL,
                SocketConstants.RECEIVER_PPT_THUMBNAILS, SocketConstants.RECEIVER_WHITE_PAGE_TURN}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(MyApp.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws IOException {
        if (service != null) {
            // Tears down the service only if the test started one, and does so before the PC
            // closes.
            service.onDestroy();
        }
        pc.close();
    }

    /**
     * Runs onCreate and then onStartCommand with startId 1, and keeps the service in the field for
     * tearDown; the port goes in as a string.
     */
    private SocketService start(String port) {
        Intent intent = new Intent(MyApp.getInstance(), SocketService.class)
                .putExtra(SocketConstants.INTENT_IP, "127.0.0.1").putExtra(SocketConstants.INTENT_PORT, port);
        service = Robolectric.buildService(SocketService.class, intent).create().startCommand(0, 1).get();
        return service;
    }

    /** Waits up to 5 s for a local broadcast with this action, running the paused main looper. */
    private Intent await(String action) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit. It returns the first matching intent, even one
        // received earlier, and returns null on timeout so assertNotNull fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void connectsSendsPulsesAndRegisterRequestArrives() throws Exception {
        start(String.valueOf(pc.getPort()));
        assertNotNull(await(SocketConstants.SOCKET_CONNECT_SUCCESS));
        // pc.await waits for a frame with command 0xFFFF; its raw bytes must equal PulseBean's
        // encoding.
        assertArrayEquals(new PulseBean().parse(), pc.await(0xFFFF, 5000).raw);
        assertNotNull(await(SocketConstants.RECEIVER_DEVICE_REGISTERED));
        // The register request from the PC must also set this saved flag.
        assertTrue(SharedPreUtils.getInstance().getBoolean("received_device_request_times", false));
        assertTrue(service.getManager().isConnect());
    }

    @Test
    public void writeDataReachesPcAsFrame() throws Exception {
        start(String.valueOf(pc.getPort()));
        assertNotNull(await(SocketConstants.SOCKET_CONNECT_SUCCESS));
        // RemoteBean(STATUS_OPEN) must arrive as command 0x3001 with text "{On}{}", byte for byte
        // the same as RemoteBean("On").
        service.writeData(new RemoteBean(SocketConstants.STATUS_OPEN));
        StandInPc.Frame frame = pc.await(0x3001, 5000);
        assertEquals("{On}{}", frame.text);
        assertArrayEquals(new RemoteBean("On").parse(), frame.raw);
    }

    @Test
    public void frameFromPcBecomesMappedBroadcast() throws Exception {
        start(String.valueOf(pc.getPort()));
        assertNotNull(await(SocketConstants.RECEIVER_DEVICE_REGISTERED)); // the PC holds the link once it asked to register
        // A 0x3001 frame from the PC must become RECEIVER_REMOTE_CONTROL with the sub-command
        // bytes unchanged in RESPONSE_SUBCMD.
        pc.send(0x3001, "{ok}{rtsp://127.0.0.1:8554/x}");
        Intent intent = await(SocketConstants.RECEIVER_REMOTE_CONTROL);
        assertEquals("{ok}{rtsp://127.0.0.1:8554/x}", new String(intent.getByteArrayExtra(SocketConstants.RESPONSE_SUBCMD)));
    }

    @Test
    public void secondStartReleasesEarlierConnection() throws Exception {
        start(String.valueOf(pc.getPort()));
        assertNotNull(await(SocketConstants.SOCKET_CONNECT_SUCCESS));
        IConnectionManager first = service.getManager();
        // A second start (startId 2) to the same address; the earlier manager must already be
        // disconnected when the call returns, with no waiting.
        service.onStartCommand(new Intent().putExtra(SocketConstants.INTENT_IP, "127.0.0.1")
                .putExtra(SocketConstants.INTENT_PORT, String.valueOf(pc.getPort())), 0, 2);
        assertFalse(first.isConnect());
    }

    @Test
    public void pcDroppingConnectionGivesDisconnection() throws Exception {
        start(String.valueOf(pc.getPort()));
        assertNotNull(await(SocketConstants.SOCKET_CONNECT_SUCCESS));
        pc.close(); // the PC goes away, so the link's own reconnect cannot hide the drop
        assertNotNull(await(SocketConstants.SOCKET_DISCONNECTION));
    }

    @Test
    public void refusedConnectionGivesDisconnection() throws Exception {
        // Binding and closing a socket yields a port with no listener, so the connect attempt is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        start(String.valueOf(closed.getLocalPort()));
        assertNotNull(await(SocketConstants.SOCKET_DISCONNECTION));
    }

    @Test
    public void emptyPortOnlyWarns() {
        // With an empty port no manager is created; idling delivers the warning toast.
        start("");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getManager());
        assertEquals("IP Or Port Is Empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerBodyLengthIsTotalLengthLessHeader() {
        start(String.valueOf(pc.getPort()));
        // The manager's reader uses a 6-byte header whose last two bytes are the whole frame
        // length, big-endian. For example 0x0103 = 259 gives a 253-byte body. A length of 5 (under
        // the header size) gives 0, and a 4-byte header also gives 0.
        IReaderProtocol protocol = ((ConnectionManager) service.getManager()).getOptions().getReaderProtocol();
        assertEquals(6, protocol.getHeaderLength());
        assertEquals(0x0103 - 6, protocol.getBodyLength(new byte[]{'O', 'd', 'i', 'n', 0x01, 0x03}, ByteOrder.BIG_ENDIAN));
        assertEquals(0, protocol.getBodyLength(new byte[]{'O', 'd', 'i', 'n', 0x00, 0x05}, ByteOrder.BIG_ENDIAN));
        assertEquals(0, protocol.getBodyLength(new byte[]{'O', 'd', 'i', 'n'}, ByteOrder.BIG_ENDIAN));
    }

    /**
     * Builds a frame with StandInPc.frame and drops its 6 header bytes, leaving the body form that
     * the adapter receives.
     */
    private static OriginalData body(int cmd, String fields) {
        OriginalData data = new OriginalData();
        byte[] frame = StandInPc.frame(cmd, fields);
        data.setBodyBytes(java.util.Arrays.copyOfRange(frame, 6, frame.length));
        return data;
    }

    @Test
    public void responseTableMapsCommandsToActions() throws Exception {
        // The adapter wraps a manager that is never connected, and responses are fed in directly
        // with null info and action.
        SocketAdapter adapter = new SocketAdapter(OkSocket.open(new ConnectionInfo("127.0.0.1", pc.getPort())));
        // 0x4507 maps to RECEIVER_PPT_THUMBNAILS with its fields and 0x7001 to
        // RECEIVER_WHITE_PAGE_TURN, while 0xF002 and 0xFFFF send nothing, hence a count of 2.
        adapter.onSocketReadResponse(null, null, body(0x4507, "{a}{1}"));
        adapter.onSocketReadResponse(null, null, body(0x7001, "{2}"));
        adapter.onSocketReadResponse(null, null, body(0xF002, "{ok}"));
        adapter.onSocketReadResponse(null, null, body(0xFFFF, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        assertEquals(SocketConstants.RECEIVER_PPT_THUMBNAILS, broadcasts.get(0).getAction());
        assertEquals("{a}{1}", new String(broadcasts.get(0).getByteArrayExtra(SocketConstants.RESPONSE_SUBCMD)));
        assertEquals(SocketConstants.RECEIVER_WHITE_PAGE_TURN, broadcasts.get(1).getAction());
        // 0x1201 must send SOCKET_DISCONNECTION as the third broadcast.
        adapter.onSocketReadResponse(null, null, body(0x1201, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SocketConstants.SOCKET_DISCONNECTION, broadcasts.get(2).getAction());
    }

    @Test
    public void disconnectionCauseDecidesBroadcast() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ConnectionInfo info = new ConnectionInfo("127.0.0.1", closed.getLocalPort());
        SocketAdapter adapter = new SocketAdapter(OkSocket.open(info));
        // A ReadException wrapping a SocketException gives SOCKET_DISCONNECTION, a plain
        // IOException gives SOCKET_RE_CONNECT, and a null cause gives SOCKET_DISCONNECTION, in
        // that order.
        adapter.onSocketDisconnection(info, null, new ReadException(new java.net.SocketException("Connection reset")));
        adapter.onSocketDisconnection(info, null, new IOException("pulse not fed"));
        adapter.onSocketDisconnection(info, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, broadcasts.size());
        assertEquals(SocketConstants.SOCKET_DISCONNECTION, broadcasts.get(0).getAction());
        assertEquals(SocketConstants.SOCKET_RE_CONNECT, broadcasts.get(1).getAction());
        assertEquals(SocketConstants.SOCKET_DISCONNECTION, broadcasts.get(2).getAction());
    }
}

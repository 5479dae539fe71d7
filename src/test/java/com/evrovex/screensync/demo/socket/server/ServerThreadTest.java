/*
 * Tests ServerThread on loopback, with a SocketService linked to StandInPc through Harness.link.
 * In the upload path the service sends FileSendBean so the PC pulls a local file from the thread's
 * port. In the data path PPTSendBean makes the PC push page images; each page goes to
 * UploadService through startService, followed by an "UP_LOAD_Finish" broadcast with the page
 * count. UploadService is run directly to check where pages land on disk. Asynchronous steps are
 * polled with Harness.await.
 */
package com.evrovex.screensync.demo.socket.server;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.evrovex.screensync.demo.activity.Harness;
import com.evrovex.screensync.demo.activity.PptHelperActivity;
import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.demo.socket.bean.FileSendBean;
import com.evrovex.screensync.demo.socket.bean.PPTSendBean;
import com.evrovex.screensync.demo.utils.FileUtils;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerThreadTest {
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private StandInPc pc;
    private SocketService socket;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pc = new StandInPc(0).start();
        socket = Harness.link(pc);
        IntentFilter filter = new IntentFilter("UP_LOAD_Finish");
        filter.addAction("PPT_Thumbnail");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // SERVER_PORT is static and some tests overwrite it, so it is put back to 13426 for the
        // tests that follow.
        SocketConstants.SERVER_PORT = 13426;
        socket.onDestroy();
        pc.close();
    }

    /**
     * Binds port 0 to learn a free port number, then releases it so ServerThread can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * createServerSocket is called before start, and the tests depend on that order.
     */
    private ServerThread serve(Context context, String path, int port) throws Exception {
        ServerThread thread = new ServerThread(context, path, port, socket.getManager());
        thread.createServerSocket();
        thread.start();
        return thread;
    }

    @Test
    public void uploadPortServesFileToPcThatAsksForIt() throws Exception {
        SocketConstants.SERVER_PORT = freePort();
        // Varied bytes (i * 7) so that a shifted or truncated copy fails the comparison.
        File deck = new File(app.getFilesDir(), "upload-test.pptx");
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(deck.toPath(), bytes);
        // The file StandInPc writes when it pulls; it is deleted first so an older copy can't
        // pass.
        File pulled = new File(System.getProperty("java.io.tmpdir"), "stand-in-pc-files/upload-test.pptx");
        pulled.delete();
        // A real Activity as context, so the PptHelperActivity launch can be read from its shadow.
        Activity operational = Robolectric.buildActivity(Activity.class).setup().get();
        serve(operational, deck.getPath(), SocketConstants.SERVER_PORT);
        socket.writeData(new FileSendBean("127.0.0.1:" + SocketConstants.SERVER_PORT, deck.getPath()));

        // Waits until the PC's pptId equals the deck's MD5, a broadcast has arrived and an
        // activity has started.
        await(() -> FileUtils.getFileMD5(deck.getPath()).equals(pc.pptId) && !broadcasts.isEmpty()
                && shadowOf(operational).peekNextStartedActivity() != null);
        assertArrayEquals(bytes, Files.readAllBytes(pulled.toPath()));
        assertFalse(broadcasts.get(0).getBooleanExtra("file_transfer_error_flag", false));
        Intent helper = shadowOf(operational).getNextStartedActivity();
        assertEquals(PptHelperActivity.class.getName(), helper.getComponent().getClassName());
        assertTrue(helper.getBooleanExtra("need_self_load_ppt_thumbnail", false));
        assertEquals(deck.getPath(), helper.getStringExtra("need_self_load_ppt_thumbnail_path"));
    }

    @Test
    public void dataChannelSavesEachPageImageAndReportsPageCount() throws Exception {
        int port = freePort();
        serve(app, "", port);
        // "All" asks for every page; this PC answers with three.
        socket.writeData(new PPTSendBean("abc", "All", "127.0.0.1:" + port));
        await(() -> !broadcasts.isEmpty());
        Intent done = broadcasts.get(0);
        assertEquals("abc", done.getStringExtra("fileId"));
        assertEquals("3", done.getStringExtra("pageNum"));
        assertFalse(done.getBooleanExtra("errorFlag", true));

        Intent page = null;
        // One started service per page, indexed 1 to 3 in order; the last page's image must end
        // with the JPEG end marker 0xFFD9.
        for (int i = 1; i <= 3; i++) {
            page = shadowOf(app).getNextStartedService();
            assertEquals(String.valueOf(i), page.getStringExtra("index"));
        }
        byte[] jpeg = page.getByteArrayExtra("remoteResponse");
        assertEquals(0xFFD9, ((jpeg[jpeg.length - 2] & 0xFF) << 8) | (jpeg[jpeg.length - 1] & 0xFF));
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        // Running onHandleIntent directly stores page 3 under ppt/abc/3.jpg.
        service.onHandleIntent(page);
        File saved = new File(Environment.getExternalStorageDirectory(), "com.evrovex.screensync.demo/ppt/abc/3.jpg");
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void brokenPageFrameReportsError() throws Exception {
        int port = freePort();
        serve(app, "", port);
        // The test plays the PC itself: a 0x4507 start frame, then only three raw bytes, which
        // must end in an error flag.
        try (Socket pcSide = new Socket("127.0.0.1", port)) {
            OutputStream out = pcSide.getOutputStream();
            out.write(StandInPc.frame(0x4507, "{broken}{1}{}{3}{x}{start}"));
            out.flush();
            // the page's bytes come in a later read than its start frame, which makes the page's folder
            await(() -> new File(Environment.getExternalStorageDirectory(), "com.evrovex.screensync.demo/ppt/broken").exists());
            out.write(new byte[]{1, 2, 3});
            await(() -> !broadcasts.isEmpty());
        }
        assertTrue(broadcasts.get(0).getBooleanExtra("errorFlag", false));
    }

    @Test
    public void missingLocalFileReportsUploadError() throws Exception {
        SocketConstants.SERVER_PORT = freePort();
        File sent = new File(app.getFilesDir(), "upload-gone.txt");
        Files.write(sent.toPath(), new byte[10]);
        // The thread is given a path that doesn't exist while the PC is told to pull an existing
        // file; the finish broadcast must carry the error flag.
        serve(app, new File(app.getFilesDir(), "missing.txt").getPath(), SocketConstants.SERVER_PORT);
        socket.writeData(new FileSendBean("127.0.0.1:" + SocketConstants.SERVER_PORT, sent.getPath()));
        await(() -> !broadcasts.isEmpty());
        assertEquals("UP_LOAD_Finish", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getBooleanExtra("file_transfer_error_flag", false));
    }

    @Test
    public void pageImageOfNewFileIdMakesItsFolder() throws Exception {
        // A fileId seen for the first time; saving its page must create the "fresh" folder.
        Intent page = new Intent().putExtra("remoteResponse", new byte[]{1, 2, 3}).putExtra("fileId", "fresh").putExtra("index", "1");
        Robolectric.buildService(UploadService.class).create().get().onHandleIntent(page);
        File saved = new File(Environment.getExternalStorageDirectory(), "com.evrovex.screensync.demo/ppt/fresh/1.jpg");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
    }
}

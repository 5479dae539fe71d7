package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.PptHelperActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private StandInPc pc;
    private SocketService socket;

    @Before
    public void setUp() throws Exception {
        pc = new StandInPc(0).start();
        socket = link(pc);
    }

    /** Connects SocketService to the stand-in PC and lets screens bind it. */
    static SocketService link(StandInPc pc) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent().putExtra("intentIp", "127.0.0.1").putExtra("intentPort", String.valueOf(pc.getPort()));
        SocketService socket = Robolectric.buildService(SocketService.class, link).create().startCommand(0, 1).get();
        await(() -> socket.getManager().isConnect());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SocketService.class),
                new ComponentName(app, SocketService.class), socket.onBind(null));
        return socket;
    }

    @After
    public void tearDown() throws Exception {
        socket.onDestroy();
        pc.close();
    }

    @Test
    public void buttonTurnsPcRecordingOnAndOff() throws Exception {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.ll_record).performClick();
        activity.findViewById(R.id.ll_record).performClick();
        await(() -> sent(pc, 0xF002).size() == 2);
        assertEquals("[{On}{}, {Off}{}]", sent(pc, 0xF002).toString());
    }

    static List<String> sent(StandInPc pc, int cmd) {
        return pc.received.stream().filter(f -> f.cmd == cmd).map(f -> f.text).collect(Collectors.toList());
    }
}

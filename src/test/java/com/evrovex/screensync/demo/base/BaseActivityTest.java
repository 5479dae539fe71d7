/*
 * Checks that BaseActivity calls its five hooks in a fixed order, binds SocketService before the
 * last hook runs, and unbinds only once. StepsActivity records each hook's name. Robolectric is
 * told which binder to return for a SocketService intent, so the bind succeeds. After the looper
 * is idled the test reads the recorded order and the bound service.
 */
package com.evrovex.screensync.demo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.evrovex.screensync.demo.socket.SocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Subclass whose hooks do nothing but append their name to steps, so the test can read the
     * call order.
     */
    public static class StepsActivity extends BaseActivity {
        final List<String> steps = new ArrayList<>();
        SocketService bound;

        @Override
        protected void setContentView(Bundle savedInstanceState) {
            steps.add("setContentView");
            // Gives the activity a real content view so the lifecycle can run.
            setContentView(new View(this));
        }

        @Override
        protected void findViewById() {
            steps.add("findViewById");
        }

        @Override
        protected void init() {
            steps.add("init");
        }

        @Override
        protected void setListener() {
            steps.add("setListener");
        }

        @Override
        protected void service() {
            steps.add("service");
            // Copies socketService at the moment service() runs, which proves the connection was
            // made before this hook.
            bound = socketService;
        }
    }

    @Test
    public void buildsInOrderBindsSocketServiceAndUnbindsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        SocketService service = Robolectric.buildService(SocketService.class).create().get();
        // Maps the SocketService intent to this created service's binder, so BaseActivity's
        // bindService connects to the same instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SocketService.class),
                new ComponentName(app, SocketService.class), service.onBind(null));

        ActivityController<StepsActivity> controller = Robolectric.buildActivity(StepsActivity.class).setup();
        // The service connection is delivered on the main looper, so it must be idled before the
        // steps and the bound field are read.
        shadowOf(Looper.getMainLooper()).idle();
        StepsActivity activity = controller.get();
        assertEquals("[setContentView, findViewById, init, setListener, service]", activity.steps.toString());
        assertSame(service, activity.bound);

        // Two explicit unbinds plus destroy must still yield one unbound connection, so repeated
        // unbinding has to be ignored.
        activity.doUnBind();
        activity.doUnBind();
        controller.destroy();
        // The field still holds the service after unbinding; only the connection is released.
        assertSame(service, activity.socketService);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}

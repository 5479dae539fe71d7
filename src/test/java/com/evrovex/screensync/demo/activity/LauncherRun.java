package com.evrovex.screensync.demo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.socket.udp.UdpBroadThread;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start on this machine (not a test; see the README): the stand-in PC, then the manifest's launcher
 * activity under Robolectric with the device's Wi-Fi on 127.0.0.1; prints what the screen shows and leaves
 * target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

    @Test
    public void start() throws Exception {
        Harness.wifiOnLoopback(RuntimeEnvironment.getApplication());
        StandInPc pc = new StandInPc(0).start().startUdp(0);
        // This is a static field, so it is set before ScanActivity is built and its search goes to
        // this PC's UDP port.
        UdpBroadThread.port = pc.getUdpPort();
        System.out.println("PC: control port " + pc.getPort() + ", search and pairing on UDP " + pc.getUdpPort() + ", pin " + pc.pin);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        // ScanActivity is built whatever class the launch intent names; the printed name only
        // shows what the manifest declares.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, launch).setup().get();
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        // Polls the main looper and fails after about 5 s if the list never gets a child row.
        Harness.await(() -> list.getChildCount() > 0);
        View screen = activity.getWindow().getDecorView();
        System.out.println("---- screen ----");
        print(screen);
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "launcher.png");
        // Creates target when it is absent, since the stream cannot open a file in a missing
        // directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
        pc.close();
    }

    /**
     * Skips any view that is not VISIBLE, together with its whole subtree. It prints each TextView
     * with non-empty text, then recurses into children in index order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

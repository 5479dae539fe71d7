/*
 * Runs a screen-casting session as a started service. A start intent opens a live stream to the
 * given address and port, then builds a surface-input video encoder that a media projection's
 * virtual display draws into. An encoder thread hands each encoded buffer back through
 * onEncodeAFrame to the stream server. A "nativeStop" intent, or destruction of the service, stops
 * the encoder thread, projection, display and stream server in that order. Configuration changes
 * rebuild the codec with width and height swapped when the orientation calls for it, and local
 * broadcasts report state 0 on start and 1 on stop.
 */
package com.evrovex.screensync.cast;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;

public class ScreenRecordServiceRough extends Service implements VideoEncodeThread.EncoderListener {
	
	private static final String TAG = "ScreenRough";
    private static final String DISPLAY_NAME = "mirror";
    private StreamServerThread streamServer;
    private VideoEncodeThread encoderThread;

    /**
     * Marks a running session: onDestroy, "nativeStop" and the configuration receiver act only
     * while it is non-null.
     */
    protected MediaCodec encoder;
    private MediaProjection projection;
    private Surface surface;
    private VirtualDisplay display;

    /**
     * reConfigCodec swaps these only in its arguments and never writes them, so they always keep
     * the size the start intent asked for.
     */
    protected int width;
    protected int height;
    protected int bitRate;
    private int frameRate;
    private int iFrame;
    /**
     * Read from the real display metrics on every start command and used only when the virtual
     * display is created; resizes use densityDpi from onCreate instead.
     */
    private int dpi;
    private String ipaddress;
    private int rtspPort;
    
    public int densityDpi;
    /**
     * Static, so its value outlives any one instance of the service, which is why each new session
     * must reset it.
     */
    public static boolean displayResizeFlag;

    /**
     * The receiver stays registered for the whole life of the service and is unregistered in
     * onDestroy.
     */
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(screenChangedReceiver, intentFilter);
        densityDpi = getResources().getDisplayMetrics().densityDpi;
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenChangedReceiver);
        // A session still running when the service goes without "nativeStop" is torn down here.
        if (encoder != null) {
            encoderThread.exit();
            projection.stop();
            display.release();
            streamServer.exit();
            encoder = null;
        }
    }

    private BroadcastReceiver screenChangedReceiver
            = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Screen Rotation");
            if ((display == null) || (encoder == null)) {
                Log.e(TAG, " OnReceive() display == null or encoder == null");
                return;
            }
            // The flag says the codec runs with width and height swapped, so it must start false for
            // every new session. It changes only when the real orientation calls for the other size;
            // a change such as locale, font scale or keyboard leaves the codec as it is.
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // With the default 720x1280, width < height is true. Turning to landscape with the
            // flag false gives false == true, so the codec is rebuilt at 1280x720. A second
            // landscape change then gives true == true and returns.
            if (displayResizeFlag == (landscape == (width < height))) return;
            if (!displayResizeFlag) { // 横屏
                reConfigCodec(height, width);
                displayResizeFlag = true;
            } else { // 竖屏
                reConfigCodec(width, height);
                displayResizeFlag = false;
            }
        }
    };
    
    /**
     * Every intent overwrites the settings with its extras or the defaults, a "nativeStop" intent
     * included, so the port in the stop broadcast comes from the stop intent (8554 if absent). A
     * null intent keeps the earlier settings and neither starts nor stops a session.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Notification notification = intent.getParcelableExtra("notification");
            if (notification != null) {
                startForeground(1, notification);
            }
            frameRate = intent.getIntExtra("frameRate", 20);
            rtspPort = intent.getIntExtra("rtspPort", 8554);
            ipaddress = intent.getStringExtra("ipaddress");
            width = intent.getIntExtra("width", 720);
            height = intent.getIntExtra("height", 1280);
            bitRate = intent.getIntExtra("bitRate", 8192000);
            iFrame = intent.getIntExtra("i_frame", 1);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        dpi = displayMetrics.densityDpi;
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals("nativeStop")) {
                if (encoder != null) {
                    encoderThread.exit();
                    projection.stop();
                    display.release();
                    streamServer.exit();
                    streamServer = null;
                    // The session is gone: a second stop, a configuration change or a quality
                    // change must not reach the released codec, display or server.
                    encoder = null;
                    // This stops the service itself and leads to onDestroy, which skips teardown
                    // because encoder is already null.
                    stopService(new Intent(this, ScreenRecordServiceRough.class));
                    notifyStatusChange(1);
                }
            } else {
                try {
                    streamServer = new StreamServerThread();
                    // StreamerLibrary.startLive decides success. On false, no codec or projection
                    // is made and no status is broadcast.
                    if (streamServer.init(ipaddress, rtspPort, false)) {
                        streamServer.start();
                        // resultCode and data are the screen-capture permission result, passed
                        // unchanged to getMediaProjection.
                        int resultCode = intent.getIntExtra("resultCode", 0);
                        Intent data = intent.getParcelableExtra("data");
                        createRecordSession(resultCode, data);
                        notifyStatusChange(0);
                    } else {
                        Log.e("ScreenRecordServiceRoug", "create transport error!");
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                    // A session that failed to start leaves no stream server or codec running.
                    if (streamServer != null) streamServer.exit();
                    streamServer = null;
                    if (encoder != null) encoder.release();
                    encoder = null;
                    Log.e("ScreenRecordServiceRoug", "create transport Exception!");
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent.
        return START_STICKY;
    }

    /**
     * Receivers registered with LocalBroadcastManager in this process get the state together with
     * the RTSP port.
     */
    private void notifyStatusChange(int status) {
        Intent intent = new Intent("com.intent.action.screencast");
        intent.putExtra("state", status);
        intent.putExtra("castStateRtspPort", rtspPort);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * exit() only flags the old encoder thread, which stops and releases its own codec. That is
     * why the reference is dropped here and a new codec and input surface are always built. The
     * display is then resized and pointed at the new surface before the codec and thread start.
     */
    private void reConfigCodec(int codecWidth, int codecHeight) {
        encoderThread.exit();
        encoder = null;
        
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", codecWidth, codecHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrame);

        if (encoder != null) {
            encoder.stop();
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } else {
            try {
                encoder = MediaCodec.createEncoderByType("video/avc");
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // Surface input needs createInputSurface after configure and before start.
                surface = encoder.createInputSurface();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        display.resize(codecWidth, codecHeight, densityDpi);
        display.setSurface(surface);
        encoderThread = new VideoEncodeThread(encoder, 1000000 / frameRate);
        encoderThread.setEncoderListener(this);
        encoder.start();
        encoderThread.start();
    }

    /**
     * The codec comes first because the virtual display draws into its input surface. Any failure
     * propagates to the catch in onStartCommand.
     */
    private void createRecordSession(int resultCode, Intent data) throws IOException {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrame);
        
        encoder = MediaCodec.createEncoderByType("video/avc");
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = encoder.createInputSurface();

        projection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        // Android 14+ creates no virtual display without a registered callback; stopping stays with nativeStop.
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        display = projection.createVirtualDisplay(DISPLAY_NAME, width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface, null, null);

        displayResizeFlag = false;
        // The dequeue timeout is one frame interval in microseconds: 20 fps gives 1000000 / 20 =
        // 50000.
        encoderThread = new VideoEncodeThread(encoder, 1000000 / frameRate);
        encoderThread.setEncoderListener(this);
        encoder.start();
        encoderThread.start();
    }

    @Override
	public void onEncodeAFrame(byte[] frame) {
    	// Runs on the encoder thread; the null check drops frames that arrive after "nativeStop"
    	// has cleared streamServer.
    	if(streamServer != null) {
    		// Milliseconds times 1000 give microseconds, split into seconds and a remainder: 5250
    		// ms becomes 5250000, so second 5 and microsecond 250000.
    		streamServer.onFrameReady(frame, System.currentTimeMillis() * 1000 / 1000000, System.currentTimeMillis() * 1000 % 1000000);
    	}
	}
    
    /**
     * Returning null leaves the service start-only, with no binding.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }
}

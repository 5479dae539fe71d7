/*
 * Extends the RTSP push of ScreenRecordServiceRough by also writing each encoded H.264 unit to an
 * MP4. onEncodeAFrame pushes first and then saves. An SPS unit closes any open file and opens a
 * new one named by the local time, and later units become samples timed from that opening. The
 * file is closed on a save error, on a "nativeStop" command and on destroy. Local quality
 * broadcasts set the inherited bitRate, and the running encoder too when there is one. saveFrame
 * and closeFile lock the service object, so frame saving and closing never overlap.
 */
package com.evrovex.screensync.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The default screen-cast service: ScreenRecordServiceRough's RTSP push, with the same H.264
 * stream saved to an MP4 under ScreenCapture, and the bitrate set by the quality broadcasts.
 */
public class ScreenRecordSaveFileAndPushService extends ScreenRecordServiceRough {

    private static final String TAG = "ScreenSaveAndPush";
    /**
     * Null whenever no file is open; units that arrive then are not saved.
     */
    private MediaMuxer muxer;
    private int track;
    /**
     * Monotonic time in microseconds when the file opened; sample times are offsets from it, so a
     * file starts near 0.
     */
    private long startUs;
    /**
     * One BufferInfo is reused for every sample; this is sound only because saveFrame is
     * synchronized.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private final BroadcastReceiver articulationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "high_definition" gives 3,600,000 bps, "middile_articulation" 2,000,000, and every
            // other action, including "low_articulation", 1,000,000. The action strings must match
            // the senders' spelling exactly.
            bitRate = action.equals("high_definition") ? 3600000 : action.equals("middile_articulation") ? 2000000 : 1000000;
            // A running encoder takes the new bitrate at once; a rebuilt one reads bitRate.
            if (encoder != null) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
                encoder.setParameters(params);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("high_definition");
        filter.addAction("middile_articulation");
        filter.addAction("low_articulation");
        // The registration is local, so only broadcasts sent through LocalBroadcastManager in this
        // process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(articulationReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(articulationReceiver);
        // Stopping the muxer finishes the container, so a recording in progress is finalized
        // before the service goes away.
        closeFile();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class handles every command first; "nativeStop" then also ends the file and the
        // service.
        int result = super.onStartCommand(intent, flags, startId);
        if (intent != null && "nativeStop".equals(intent.getAction())) {
            closeFile();
            stopSelf();
        }
        return result;
    }

    @Override
    public void onEncodeAFrame(byte[] frame) {
        // The push happens before the save, so a failed save never stops streaming. After the file
        // is closed, units are dropped from saving until the next SPS opens a new file.
        super.onEncodeAFrame(frame);
        try {
            saveFrame(frame);
        } catch (Exception e) {
            Log.e(TAG, "save mp4 failed", e);
            closeFile();
        }
    }

    /**
     * A new encoder sends SPS and PPS first (NAL type 7, start codes of 4 bytes): they open a new
     * MP4, and the units after them are its samples, IDR units (type 5) as key frames.
     */
    private synchronized void saveFrame(byte[] frame) throws IOException {
        // Byte 4 is the NAL header after a 4-byte start code, and its low 5 bits are the type:
        // 0x67 & 0x1f = 7 (SPS), and 0x65 & 0x1f = 5 (IDR).
        int type = frame[4] & 0x1f;
        if (type == 7) {
            closeFile();
            int pps = 4;
            // Scans from offset 4 for the next 00 00 00 01, where the PPS begins. csd-0 takes
            // bytes [0, pps) and csd-1 the rest, each with its start code. A buffer with no second
            // start code runs past the end and throws, which onEncodeAFrame logs, and no file is
            // opened.
            while (frame[pps] != 0 || frame[pps + 1] != 0 || frame[pps + 2] != 0 || frame[pps + 3] != 1) {
                pps++;
            }
            // width and height are the inherited capture size, so the track matches the encoder's
            // output.
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOfRange(frame, 0, pps)));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(Arrays.copyOfRange(frame, pps, frame.length)));
            String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp4";
            // The file goes in the app's own external files directory, under ScreenCapture, with a
            // name such as 20240101120000.mp4 from the local time.
            muxer = new MediaMuxer(new File(getExternalFilesDir("ScreenCapture"), name).getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            track = muxer.addTrack(format);
            // MediaMuxer only accepts tracks before start, so the single video track is added
            // first.
            muxer.start();
            startUs = System.nanoTime() / 1000;
        } else if (muxer != null) {
            // The whole unit is written, start code included. A unit arriving 40,000 µs after the
            // file opened gets pts 40000, and only type 5 units are marked as key frames.
            info.set(0, frame.length, System.nanoTime() / 1000 - startUs, type == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, ByteBuffer.wrap(frame), info);
        }
    }

    private synchronized void closeFile() {
        if (muxer != null) {
            try {
                // stop throws IllegalStateException when no sample was written, for example when
                // an SPS is followed at once by a close. Catching it still lets release run.
                muxer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "mp4 without samples", e);
            }
            muxer.release();
            // Clearing the field makes repeated closes do nothing and lets the next SPS open a new
            // file.
            muxer = null;
        }
    }
}

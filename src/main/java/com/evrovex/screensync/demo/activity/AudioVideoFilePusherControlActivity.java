/*
 * Sends playback commands for one pushed file to the PC through the socket service and shows the
 * progress reports that come back. init reads the extras, sizes the seek bar to the duration and
 * registers a local broadcast receiver. Each report moves the seek bar and updates the time label.
 * Each button tap, and the end of each seek-bar drag, writes a VideoBean built with a different
 * constructor. onDestroy unregisters the receiver and stops the file push.
 */
package com.evrovex.screensync.demo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.socket.bean.VideoBean;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.ShareScreenUtils;

import java.util.List;

/**
 * 音视频推送控制: plays, pauses, seeks, sets volume and speed of the file pushed to the PC
 * (extras fileId and, when known, duration in ms) and shows the progress the PC reports.
 */
public class AudioVideoFilePusherControlActivity extends BaseActivity {

    private String fileId;
    /**
     * Total length in ms; 0 when the extra is missing, which leaves the seek bar with a max of
     * zero.
     */
    private int duration;
    /**
     * Pause state kept locally: toggled by the pause button and cleared by play.
     */
    private boolean isPause = false;
    /**
     * Playback speed, cycling through 1, 2 and 3.
     */
    private int speed = 1;
    private TextView tvProgress;
    private SeekBar sbProgress;
    private SeekBar sbVolume;
    private Button btnPause;
    private Button btnSpeed;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // {fileId}{progress in ms}
            List<String> list = CommonUtils.extractMessage(new String(intent.getByteArrayExtra(SocketConstants.RESPONSE_SUBCMD)));
            // The second field is the position in ms; it must parse as an integer, or parseInt
            // throws.
            int progress = Integer.parseInt(list.get(1));
            sbProgress.setProgress(progress);
            tvProgress.setText(time(progress) + " / " + time(duration));
        }
    };

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_audio_video_file_pusher_control);
    }

    @Override
    protected void findViewById() {
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        sbProgress = (SeekBar) findViewById(R.id.sb_progress);
        sbVolume = (SeekBar) findViewById(R.id.sb_volume);
        btnPause = (Button) findViewById(R.id.btn_pause);
        btnSpeed = (Button) findViewById(R.id.btn_speed);
    }

    @Override
    protected void init() {
        fileId = getIntent().getStringExtra("fileId");
        duration = getIntent().getIntExtra("duration", 0);
        sbProgress.setMax(duration);
        tvProgress.setText(time(0) + " / " + time(duration));
        btnSpeed.setText(getString(R.string.av_speed, speed));
        // Registered on the application context and unregistered in onDestroy.
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getInstance(), progressReceiver,
                new IntentFilter(SocketConstants.RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS));
    }

    @Override
    protected void setListener() {
        setViewOnClickListener(this, findViewById(R.id.btn_play), btnPause, btnSpeed);
        sbProgress.setOnSeekBarChangeListener(new SeekListener());
        sbVolume.setOnSeekBarChangeListener(new SeekListener());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // Play clears the pause state, so the next tap on the pause button sends a pause.
                isPause = false;
                btnPause.setText(R.string.av_pause);
                socketService.writeData(new VideoBean(fileId));
                break;
            case R.id.btn_pause:
                // One button alternates between pause and continue; its label names the action the
                // next tap will send.
                isPause = !isPause;
                btnPause.setText(isPause ? R.string.av_continue : R.string.av_pause);
                socketService.writeData(new VideoBean(fileId, isPause));
                break;
            case R.id.btn_speed:
                // Cycles 1, 2, 3 and back to 1: speed 3 gives 3 % 3 + 1 = 1.
                speed = speed % 3 + 1;
                btnSpeed.setText(getString(R.string.av_speed, speed));
                // Sent together with whether playback is currently unpaused.
                socketService.writeData(new VideoBean(fileId, speed, !isPause));
                break;
            default:
                break;
        }
    }

    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Commands go out only when the finger lifts, so each drag yields one seek or volume
         * command.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == sbProgress) {
                // Seek and volume differ only by argument type: the position is sent as a String
                // and the volume as an int, which selects different VideoBean constructors.
                socketService.writeData(new VideoBean(fileId, String.valueOf(seekBar.getProgress())));
            } else {
                socketService.writeData(new VideoBean(fileId, seekBar.getProgress()));
            }
        }
    }

    private static String time(int ms) {
        // Minutes do not wrap at 60. Example: 3725000 ms gives 62:05.
        return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    @Override
    protected void onDestroy() {
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getInstance(), progressReceiver);
        ShareScreenUtils.stopFilePush(this);
        super.onDestroy();
    }
}

/*
 * Full-screen activity that shows a live camera preview, streams H.264 video and optional AAC
 * audio through an RTSP server thread, and takes still photos. init picks a bottom-bar layout from
 * the screen's aspect ratio, loads the newest picture thumbnail, registers two local broadcast
 * receivers and checks permissions; once camera access is granted, setupView builds the camera and
 * starts the server. The capture button takes a JPEG in photo mode and toggles pushing in video
 * mode, announcing each start or stop over socketService as address:port. Encoder callbacks hand
 * frames to streamServer, and exitPhysicalShow releases the camera, encoders, audio capture and
 * server on each exit path.
 */
package com.evrovex.screensync.demo.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.evrovex.filemanager.FileActivity;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.screensync.StreamerLibrary;
import com.evrovex.screensync.Utils.DevicesUtils;
import com.evrovex.screensync.cast.AudioCaptureAndEncodeThread;
import com.evrovex.screensync.cast.AudioCaptureAndHWEncodeThread;
import com.evrovex.screensync.cast.CameraHWEncodeThread;
import com.evrovex.screensync.cast.CameraSoftEncodeThread;
import com.evrovex.screensync.cast.StreamServerThread;
import com.evrovex.screensync.demo.Constants.Constants;
import com.evrovex.screensync.demo.PhysicalShow.AudioCapture;
import com.evrovex.screensync.demo.PhysicalShow.AudioConfigurationException;
import com.evrovex.screensync.demo.PhysicalShow.OdinCamera;
import com.evrovex.screensync.demo.PhysicalShow.StartRecordingException;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.socket.bean.MobileBoothBean;
import com.evrovex.screensync.demo.socket.bean.ScreenDirectBean;
import com.evrovex.screensync.demo.utils.BitmapUtils;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.GetRecentPictureUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.widget.ExitScreenDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Implements four encoder listener interfaces, two for video and two for audio, whose callbacks
 * near the end of the class hand encoded frames to streamServer when it exists.
 */
public class OdinPhysicalShowActivity extends BaseActivity implements CameraSoftEncodeThread.CameraH264SoftEncoderListener,
        CameraHWEncodeThread.CameraH264HWEncoderListener,
        AudioCaptureAndHWEncodeThread.AudioAACHWEncoderListener, AudioCaptureAndEncodeThread.AudioAACSoftEncoderListener {
    private static final String TAG = "OdinPhysicalShow";
    private SurfaceView mSurfaceView;
    FrameLayout flPhysicalShow;
    /*********辅屏开关控制栏*******/
    RelativeLayout rlPhysicalShow;
    RelativeLayout rlTitleBarLayout;//标题栏
    /*******标题栏控件*********/
    TextView tvExit;
    ImageView ivMikeSwitch;
    RelativeLayout rlButtonBarLayout;//按钮栏布局
    /****按钮栏控件*********/
    ImageView ivPicCapture;
    ImageView ivCameraSwitch;
    ImageView ivPicCaptureHolder;
    ImageView ivCameraSwitchHolder;
    RelativeLayout rlPreview;
    TextView tvVideoNotSelect;
    TextView tvSelect;
    TextView tvPictureNotSelect;
    ImageView ivPicturePreview;
    //异形屏底部控制栏控件
    TextView tvVideoNotSelectHolder;
    TextView tvSelectHolder;
    TextView tvPictureNotSelectHolder;
    ImageView ivPicturePreviewHolder;

    View viewPlaceHolder;//底部高度差在32dp到84dp之间时显示的占位View
    LinearLayout bottomPlaceHolder;//底部高度差超出该范围时显示的异形屏底部控制栏
    LinearLayout bottomControl;//正常的底部控制栏

    FrameLayout flCapturePreview;//截屏预览
    ImageView ivCapturePreview;//截屏预览
    ImageView ivCaptureCancel;//截屏取消
    TextView tvCaptureUpload;//截屏上传
    TextView tv_capture_edit;//裁剪
    LinearLayout llPhysicalShow;//弹性显示控制栏
    private ExitScreenDialog dialog;
    private String rtspip;
    /**
     * Null until startThread builds it and again after exitPhysicalShow, so every frame callback
     * checks it before use.
     */
    private StreamServerThread streamServer;

    private CameraSoftEncodeThread cameraSoftEncodeThread;

    private CameraHWEncodeThread cameraHWEncodeThread;

    private AudioCaptureAndEncodeThread audioCaptureAndEncodeThread;

    private AudioCapture audioCapture;

    private AudioCaptureAndHWEncodeThread audioCaptureAndHWEncodeThread;

    /**
     * Stays null until setupView runs, which needs the camera permission; changeCamera and the
     * capture branch of onClick check for that case.
     */
    private OdinCamera odinCamera;
    /**
     * Read from the "PhysicalShowCameraStatus" preference when the preview is set up; init resets
     * that preference to 0, and the camera switch flips it between 0 and 1.
     */
    private int cameraFlag = 0;
    /**
     * Refreshed from the "PhysicalShowMikeStatus" preference on every microphone click, so the
     * preference, not this field, holds the real on/off state.
     */
    private boolean mikeStatus = false;//麦克风
    /**
     * True while a push is active; it decides whether exiting asks for confirmation, whether
     * orientation changes are sent and whether a stop is announced before teardown.
     */
    Boolean pushSwitchStatus;//推流开关状态
    /**
     * True in photo mode, where the capture button writes a JPEG, and false in video mode, where
     * the same button starts or stops the push.
     */
    Boolean moduleStatus;//图片开关状态
    /**
     * Set to true when a push is stopped; a later start with MediaCodec then skips starting the
     * encoder and making a new encoder thread, because the earlier thread is never exited on stop.
     */
    Boolean startStatus;//开始推流状态

    /**
     * Starts at Constants.RTSP_PORT and is replaced by the fallback port that startThread finally
     * binds; every MobileBoothBean sent to the peer carries this value.
     */
    int realRtspPort;//实际使用的端口号
    /**
     * Configured by videoMediaCodecInit during startThread but started only on the first push in
     * video mode.
     */
    private MediaCodec videoHWEncoder;
    /**
     * Built lazily when the microphone is switched on and dropped again when it is switched off.
     */
    private MediaCodec audioHWEncoder;
    /**
     * Assigned only here, so the hardware encoder branches are the ones taken throughout this
     * class.
     */
    private boolean useMediaCodec = true;//true:采用硬编码录制视频 false:软编码录制视频
    /**
     * Chooses between the normal bottom-bar widgets and the holder widgets; set by
     * setViewPlaceHolder and read by the thumbnail loaders, setListener and onClick.
     */
    private boolean useBottomCoverBar = false;//显示异形屏底部控制栏
    DisplayMetrics metrics;
    private static final int PERMISSION_CODE = 1001;
    private OrientationEventListener orientationEventListener;
    /**
     * Last orientation sent to the peer; a new ScreenDirectBean goes out only when the snapped
     * angle differs from it, so a starting angle of 0 is never sent on its own.
     */
    private int preAngle = 0;
    /**
     * Latest snapped device angle (0, 90, 180 or 270), kept even when nothing is sent, so captured
     * photos can be rotated to match.
     */
    private int curAngle = 0;

    /**
     * Records whether the last screen-direction response was exactly "ok".
     */
    private boolean screenAngleChangeFlag = false;

    /**
     * Path of the most recent capture; the preview receiver, cancel, edit, upload and crop result
     * all read or replace it.
     */
    private String cameraCapturePath;//capture路径
    int screenWidth, screenHeight;
    int currentapiVersion;//系统API版本

    /**
     * Request code used to start the crop screen and matched in onActivityResult.
     */
    private static final int PHOTO_CROP_WITH_DATA = 3027;

    /**
     * Receives the path broadcast by notifyPreviewChange right after a JPEG is requested and shows
     * the capture-preview overlay for it.
     */
    private BroadcastReceiver updatePreviewImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String path = intent.getStringExtra("filePath");
                    cameraCapturePath = path;
                    // The file check happens 200 ms after the broadcast rather than at once; a
                    // file that is still missing or empty by then is rejected and no overlay
                    // appears.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // checkPictureValid also creates an empty file when the path does not
                            // exist yet, and then returns false.
                            if (!checkPictureValid(path)) {
                                Log.e(TAG, "picture invalid");
                                return;
                            }

                            // In a sideways hold, the image is decoded, rotated by curAngle and
                            // saved as a new file; the original is deleted only when that save
                            // returns a path.
                            if (curAngle == 90 || curAngle == 270) {
                                Bitmap bitmap = BitmapFactory.decodeFile(path);
                                Bitmap rotated = BitmapUtils.rotateBitmap(curAngle, bitmap);
                                String newPath = BitmapUtils.saveBitmapAsFile(path, curAngle, rotated);
                                if (newPath != null) {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    cameraCapturePath = newPath;
                                }
                                // Swaps the control bar for the full-screen capture preview.
                                llPhysicalShow.setVisibility(View.GONE);
                                flCapturePreview.setVisibility(View.VISIBLE);
                                // cameraCapturePath is the rotated copy, or the original when the
                                // save returned null.
                                Glide.with(mContext).load(cameraCapturePath).into(ivCapturePreview);
                                String[] filePath = {cameraCapturePath};
                                MediaScannerConnection.scanFile(context, filePath, null, null);

                            } else {
                                llPhysicalShow.setVisibility(View.GONE);
                                flCapturePreview.setVisibility(View.VISIBLE);
                                DisplayMetrics dm = getResources().getDisplayMetrics();
                                int realWidth = dm.widthPixels;
                                int realHeight = dm.heightPixels;
                                // Surplus height beyond a 720:1280 frame at this width. For a
                                // 1080x2340 screen, expect = 1280*1080/720 = 1920, so deltaHeight
                                // is 420 and hDelta is 210, which moves the cancel button down and
                                // the upload and edit buttons up by 210 pixels.
                                int deltaHeight = deltaHeight(720, 1280, realWidth, realHeight);
                                int hDelta = deltaHeight / 2;
                                Glide.with(mContext).load(path).into(ivCapturePreview);
                                FrameLayout.LayoutParams cancelLayoutParam = (FrameLayout.LayoutParams) ivCaptureCancel.getLayoutParams();
                                cancelLayoutParam.setMargins(CommonUtils.dip2px(24), CommonUtils.dip2px(20) + hDelta, 0, 0);
                                FrameLayout.LayoutParams uploadLayoutParam = (FrameLayout.LayoutParams) tvCaptureUpload.getLayoutParams();
                                uploadLayoutParam.setMargins(0, 0, CommonUtils.dip2px(20), CommonUtils.dip2px(24) + hDelta);
                                FrameLayout.LayoutParams editLayoutParam = (FrameLayout.LayoutParams) tv_capture_edit.getLayoutParams();
                                editLayoutParam.setMargins(0, 0, CommonUtils.dip2px(100), CommonUtils.dip2px(24) + hDelta);
                                // Registers the new file with the media scanner so it becomes
                                // visible to other apps and to getLatestPhoto.
                                String[] filePath = {path};
                                MediaScannerConnection.scanFile(context, filePath, null, null);
                            }
                        }
                    }, 200);
                }
            });
        }
    };

    /**
     * Reads the peer's reply to a ScreenDirectBean; the first and last bytes are stripped and the
     * remainder is decoded with the default charset and compared to "ok". The payload must have at
     * least two bytes for copyOfRange to accept the range.
     */
    private BroadcastReceiver screenDirectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] dataPacket = intent.getByteArrayExtra("responseSubCmd");
            dataPacket = Arrays.copyOfRange(dataPacket, 1, dataPacket.length - 1);
            String response = new String(dataPacket);
            if (response.equals("ok")) {
                screenAngleChangeFlag = true;
            } else {
                Log.e(TAG, "发送同屏旋转命令Response off");
                screenAngleChangeFlag = false;
            }
        }
    };

    /**
     * Returns how many pixels realHeight exceeds the height a width:height frame would need at
     * realWidth, using integer division; it returns 0 when the screen is not taller or either real
     * dimension is zero or negative.
     */
    private int deltaHeight(int width, int height, int realWidth, int realHeight) {
        int hDelta = 0;
        if (realWidth <= 0 || realHeight <= 0) {
            return 0;
        }

        int expect = height * realWidth / width;
        if (realHeight > expect) {
            hDelta = realHeight - expect;
        }

        return hDelta;
    }

    /**
     * The fullscreen flag is set before the layout is inflated so the content gets the whole
     * display.
     */
    @Override
    protected void setContentView(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_odin_physical_show);
    }

    /**
     * Called once at startup; it resets the stored camera choice to 0 and the microphone flag to
     * off, so no earlier session's state carries over.
     */
    @Override
    protected void init() {
        super.init();
        rtspip = CommonUtils.getWifiAddr();
        SharedPreUtils.getInstance().putInt("PhysicalShowCameraStatus", 0);
        SharedPreUtils.getInstance().putBoolean("PhysicalShowMikeStatus", false);
        moduleStatus = false;
        realRtspPort = Constants.RTSP_PORT;
        pushSwitchStatus = false;
        startStatus = false;
        metrics = new DisplayMetrics();
        // getRealMetrics includes system bar areas, so the aspect check below sees the full panel
        // size.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // This must run before loadPreViewPicture and before setListener. Both read
        // useBottomCoverBar to choose between the normal widgets and the holder widgets.
        setViewPlaceHolder(checkPlaceHolder(720, 1280, screenWidth, screenHeight));
        loadPreViewPicture();
        // Both receivers are removed again in onDestroy.
        LocalBroadcastManager.getInstance(OdinPhysicalShowActivity.this).registerReceiver(updatePreviewImageReceiver
                , new IntentFilter("com.intent.action.update.iv"));

        LocalBroadcastManager.getInstance(OdinPhysicalShowActivity.this).registerReceiver(screenDirectionReceiver
                , new IntentFilter("SHARE_SCREEN_DIRECTION_RESPONSE"));

        // If both permissions are already held, applyPermission calls setupView directly, so the
        // camera and server start from inside init.
        applyPermission();
        currentapiVersion = Build.VERSION.SDK_INT;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is made once and only enabled in onResume and disabled in onPause, so
        // sensor updates stop while the screen is hidden.
        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {

                    // Snaps readings within 10 degrees of a right angle; for example 95 becomes
                    // 90, while 45 or 135 returns early and leaves curAngle unchanged.
                    if (orientation > 350 || orientation < 10) { //0度
                        orientation = 0;
                    } else if (orientation > 80 && orientation < 100) { //90度
                        orientation = 90;
                    } else if (orientation > 170 && orientation < 190) { //180度
                        orientation = 180;
                    } else if (orientation > 260 && orientation < 280) { //270度
                        orientation = 270;
                    } else {
                        return;
                    }
                    if (orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270) {

                        curAngle = orientation;

                        // Only sent in video mode during an active push, and only when the angle
                        // changed since the last message.
                        if (!moduleStatus && pushSwitchStatus) {
                            if (preAngle != orientation) {
                                socketService.writeData(new ScreenDirectBean(Integer.toString(orientation)));
                                preAngle = orientation;
                                Log.e(TAG, " orientation: " + orientation);
                            }
                        }
                    }
                }
            };
        }

        // Runs on every resume, including the first, to restart orientation updates after onPause.
        orientationEventListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    /*****
     * 设置View*****/
    private void setViewPlaceHolder(int[] res) {
        // Any result that is not a two-element array leaves the layout and useBottomCoverBar
        // unchanged.
        if (res == null || res.length != 2) return;

        // Applies the mode from checkPlaceHolder: 0 only clears the flag, 1 keeps the normal bar
        // and grows the placeholder view to res[1] pixels, 2 hides both and shows the holder bar.
        // If the needed views are null, the flag keeps its old value.
        if (res[0] == 0) {
            useBottomCoverBar = false;
        } else if (res[0] == 1) {
            if (viewPlaceHolder != null) {
                bottomControl.setVisibility(View.VISIBLE);
                bottomPlaceHolder.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewPlaceHolder.getLayoutParams();
                layoutParams.height = res[1];
                viewPlaceHolder.setLayoutParams(layoutParams);
                viewPlaceHolder.setVisibility(View.VISIBLE);
                useBottomCoverBar = false;
            }
        } else if (res[0] == 2) {
            if (bottomPlaceHolder != null && bottomControl != null) {
                viewPlaceHolder.setVisibility(View.GONE);
                bottomControl.setVisibility(View.GONE);
                bottomPlaceHolder.setVisibility(View.VISIBLE);
                useBottomCoverBar = true;
            }
        }
    }

    /*******
     * 设置占位View *******/
    private int[] checkPlaceHolder(int width, int height, int realWidth, int realHeight) {
        // Classifies the surplus height beyond a width:height frame into 0, 1 or 2. If dip2px(32)
        // is 96 and dip2px(84) is 252, a 1080x2160 screen gives 2160 - 1920 = 240, which is mode 1
        // with a 240-pixel placeholder, and a 1080x2340 screen gives 420, which is mode 2.
        int[] result = new int[2];
        int normal = CommonUtils.dip2px(32);
        int special = CommonUtils.dip2px(84);
        int expect = realWidth * height / width;
        int delta = realHeight - expect;
        if (delta <= 0) {
            //情况1，高度正好，不需要rv保留占位控件
            result[0] = 0;
            result[1] = 0;
        } else if (delta < normal || delta > special) {
            //情况2，异形屏特殊处理，底部白色按钮外置
            result[0] = 2;
            result[1] = CommonUtils.dip2px(120);
        } else if (delta >= normal && delta <= special) {
            //情况3，普通异形，底部白色按钮黑色框，但rv占位控件扩展
            result[0] = 1;
            result[1] = delta;
        }
        return result;
    }

    /*********
     * 设置View *******/
    private void setupView() {
        // The preview SurfaceView is created in code and added to rlPreview, then the camera is
        // built on the app's external files dir, bound to that view with the stored camera id, and
        // passed to startThread.
        mSurfaceView = new SurfaceView(this);
        rlPreview.addView(mSurfaceView);

        cameraFlag = SharedPreUtils.getInstance().getInt("PhysicalShowCameraStatus", 0);

        odinCamera = new OdinCamera(getExternalFilesDir(null));
        odinCamera.setPreviewView(mSurfaceView, cameraFlag);
        startThread(odinCamera);

    }

    /**************
     * 录制视频Mediacodec******/
    private void videoMediaCodecInit() {
        // Chooses the bit rate per device: the listed manufacturer and model strings get 1.2 Mbps
        // with the AVC High profile, and all others get 3.6 Mbps with the default profile.
        int bitRate = 0;
        int width = 720, height = 1280;
        try {
            if (DevicesUtils.getManufacture().equals("HUAWEI")) {
                if ((DevicesUtils.getModel().equals("AGS2-W09HN")) || (DevicesUtils.getModel().equals("VTR-AL00"))) {
                    bitRate = 1200000;
                } else {
                    bitRate = 3600000;
                }
            } else if (DevicesUtils.getManufacture().equals("samsung") && DevicesUtils.getModel().equals("SM-G9500")) {
                bitRate = 1200000;
            } else {
                bitRate = 3600000;
            }

            // 720x1280 portrait at 20 fps with a key frame every 2 seconds; the encoder expects
            // semi-planar YUV420 input, so the encoder thread must feed frames in that layout.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

            if (DevicesUtils.getManufacture().equals("HUAWEI")) {
                if ((DevicesUtils.getModel().equals("AGS2-W09HN")) || (DevicesUtils.getModel().equals("VTR-AL00"))) {
                    mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                }
            } else if (DevicesUtils.getManufacture().equals("samsung") && DevicesUtils.getModel().equals("SM-G9500")) {
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            }

            // The encoder is configured but not started here; videoHWEncoder.start is called only
            // when the user starts a push. An IOException leaves the field null, which startThread
            // checks.
            videoHWEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (videoHWEncoder != null) {
                videoHWEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } else {
                Log.e(TAG, "create video encoder error");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*****
     * 录制音频MediaCodec******/
    private void audioMediaCodecInit() {
        // Builds a 48 kHz mono AAC-LC encoder at 128*1024 = 131072 bps with input buffers of up to
        // 10240 bytes; it is configured here but started only by the microphone toggle.
        int SAMPLE_RATE = 48000;
        int bitRate = 128 * 1024;
        String codecName = "";
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;  //AAC LC
        try {
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            // The encoder is looked up from the basic audio format before bit rate, profile and
            // input size are added to it.
            codecName = mediaCodecList.findEncoderForFormat(mediaFormat);

            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 10240);

            audioHWEncoder = MediaCodec.createByCodecName(codecName);
            audioHWEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /********
     * 录制线程 ******/
    private void startThread(OdinCamera camera) {
        // Prepares the encoder, then opens the RTSP server; if the hardware encoder cannot be
        // made, it returns before any server exists, so later frame callbacks drop their data.
        Log.e("xip", "startthread ");
        if (useMediaCodec) {
            videoMediaCodecInit();
            if (videoHWEncoder == null) {
                Log.e(TAG, "HW Video MediaCodec Init Error");
                return;
            }
        } else {
            int width = 720, height = 1280;
            camera.encoderStart(width, height);
        }
        streamServer = new StreamServerThread();
        // First tries the base port on the address read in init; on failure it retries ports
        // RTSP_PORT+1 through RTSP_PORT+10 with a freshly read Wi-Fi address and keeps the first
        // port that works in realRtspPort.
        boolean ret = streamServer.init(rtspip, Constants.RTSP_PORT, true);
        if (!ret) {
            Log.e(TAG, "create transport error! we will try again");
            boolean created = false;
            for (int i = 0; i < 10; i++) {
                // streamServer is never null inside this loop, so the same server object is
                // re-initialised on each new port.
                if (streamServer == null) {
                    streamServer = new StreamServerThread();
                }
                if (streamServer.init(CommonUtils.getWifiAddr(), Constants.RTSP_PORT + i + 1, true)) {
                    streamServer.start();
                    realRtspPort = Constants.RTSP_PORT + i + 1;
                    created = true;
                    break;
                }
                Log.e(TAG, "create transport error! we will try again port: " + (Constants.RTSP_PORT + i + 1));
            }
            if (!created) {
                // If no port could be bound, everything is released, but the activity stays open.
                exitPhysicalShow();
            }
        } else {
            Log.e(TAG, "create transport success");
            streamServer.start();
        }
    }

    /**
     * Switches the live camera; when the permission was never granted, odinCamera is null and only
     * an error is logged.
     */
    private void changeCamera(int cameraId) {
        if (odinCamera != null) {
            odinCamera.changeCamera(cameraId);
        } else {
            Log.e(TAG, "odinCamera == null");
        }
    }

    /**
     * Releases the camera first, then the server, the encoder threads and audio capture last;
     * every field except odinCamera is nulled, so a second call, such as the one from onDestroy
     * after a confirmed exit, skips them.
     */
    private void exitPhysicalShow() {
        if (odinCamera != null) {
            odinCamera.onDestroy();
        }

        if (streamServer != null) {
            streamServer.exit();
            streamServer = null;
        }

        if (cameraSoftEncodeThread != null) {
            cameraSoftEncodeThread.exit();
            cameraSoftEncodeThread = null;
        }

        if (cameraHWEncodeThread != null) {
            cameraHWEncodeThread.exit();
            cameraHWEncodeThread = null;
        }

        if (audioCaptureAndEncodeThread != null) {
            audioCaptureAndEncodeThread.exit();
            audioCaptureAndEncodeThread = null;
        }

        if (audioCaptureAndHWEncodeThread != null) {
            audioCaptureAndHWEncodeThread.exit();
            audioCaptureAndHWEncodeThread = null;
        }

        if (audioCapture != null) {
            audioCapture.endCapture();
            audioCapture = null;
        }
    }

    /**
     * Sends the capture path to this same activity's updatePreviewImageReceiver through
     * LocalBroadcastManager, which delivers it later on the main thread.
     */
    private void notifyPreviewChange(String filePath) {
        Intent intent = new Intent("com.intent.action.update.iv");
        intent.putExtra("filePath", filePath);
        LocalBroadcastManager.getInstance(OdinPhysicalShowActivity.this).sendBroadcast(intent);
    }


    /**
     * Both camera and audio must already be granted to set up the preview at once; otherwise both
     * are requested together and onRequestPermissionsResult continues.
     */
    private void applyPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Already given Camera And Audio Permission, will setup view");
            setupView();
        } else {
            Log.e(TAG, "request permissiom");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        if (requestCode == PERMISSION_CODE && grantResult != null && grantResult.length > 0) {
            if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Camera Granted grantResult.size: " + grantResult.length);
                setupView();
                return;
            }
        } else {
            Log.e(TAG, "Request Camera permission failed");
            Log.e(TAG, "requestCode: " + requestCode + " grantResult size: " + grantResult.length);
        }
    }

    /*****
     * 初始化View *******/
    @Override
    protected void findViewById() {
        flPhysicalShow = (FrameLayout) findViewById(R.id.fl_physical_show);
        rlPhysicalShow = (RelativeLayout) findViewById(R.id.rl_physical_show);
        rlTitleBarLayout = (RelativeLayout) findViewById(R.id.rl_title_bar_layout);
        tvExit = (TextView) findViewById(R.id.tv_cancel);
        ivMikeSwitch = (ImageView) findViewById(R.id.iv_mike_switch);
        rlButtonBarLayout = (RelativeLayout) findViewById(R.id.rv_button_bar_layout);
        ivPicCapture = (ImageView) findViewById(R.id.iv_pic_capture);
        ivCameraSwitch = (ImageView) findViewById(R.id.iv_camera_switch);
        ivPicCaptureHolder = (ImageView) findViewById(R.id.iv_pic_capture_holder);
        ivCameraSwitchHolder = (ImageView) findViewById(R.id.iv_camera_switch_holder);
        rlPreview = (RelativeLayout) findViewById(R.id.rl_preview);
        tvVideoNotSelect = (TextView) findViewById(R.id.tv_video_not_select);
        tvSelect = (TextView) findViewById(R.id.tv_select);
        tvPictureNotSelect = (TextView) findViewById(R.id.tv_picture_not_select);
        ivPicturePreview = (ImageView) findViewById(R.id.iv_picture_preview);
        tvVideoNotSelectHolder = (TextView) findViewById(R.id.tv_video_not_select_holder);
        tvSelectHolder = (TextView) findViewById(R.id.tv_select_holder);
        tvPictureNotSelectHolder = (TextView) findViewById(R.id.tv_picture_not_select_holder);
        ivPicturePreviewHolder = (ImageView) findViewById(R.id.iv_picture_preview_holder);
        viewPlaceHolder = findViewById(R.id.view_placeholder);
        bottomPlaceHolder = (LinearLayout) findViewById(R.id.ll_button_bar_layout_holder);
        bottomControl = (LinearLayout) findViewById(R.id.ll_button_bar_layout);
        flCapturePreview = (FrameLayout) findViewById(R.id.fl_capture_preview);
        ivCapturePreview = (ImageView) findViewById(R.id.iv_capture_preview);
        ivCaptureCancel = (ImageView) findViewById(R.id.iv_capture_cancel);
        tvCaptureUpload = (TextView) findViewById(R.id.tv_capture_upload);
        tv_capture_edit = (TextView) findViewById(R.id.tv_capture_edit);
        llPhysicalShow = (LinearLayout) findViewById(R.id.ll_physical_show);
        // Confirm action for exiting during a push: the peer is told the push stopped, everything
        // is released and the activity finishes.
        dialog = new ExitScreenDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (pushSwitchStatus) {
                    socketService.writeData(new MobileBoothBean(false, CommonUtils.getWifiAddr() + ":" + realRtspPort));
                }
                exitPhysicalShow();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (pushSwitchStatus) {
            dialog.show();
        } else {
            exitPhysicalShow();
            finish();
        }
    }

    /********
     * 加载图片预览 *******/
    private void loadPreViewPicture() {
        // Uses the newest file in the app's capture folder if it ends in ".jpg", otherwise the
        // latest system camera photo, otherwise an empty-color background; the thumbnail goes to
        // whichever preview widget the current layout uses, with 20-pixel rounded corners.
        String appPath = getLastFromAppFilesDir();
        if (appPath != null && appPath.length() > 0 && appPath.endsWith(".jpg")) {
            Glide.with(OdinPhysicalShowActivity.this).load(appPath).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into(useBottomCoverBar ? ivPicturePreviewHolder : ivPicturePreview);
            return;
        }

        String systemCameraPath = getLastFromSystemCameraDir();
        if (systemCameraPath != null) {
            Glide.with(OdinPhysicalShowActivity.this).load(systemCameraPath).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into(useBottomCoverBar ? ivPicturePreviewHolder : ivPicturePreview);
            return;
        }

        if (useBottomCoverBar) {
            ivPicturePreviewHolder.setBackgroundColor(getResources().getColor(R.color.ivEmptyColor));
        } else {
            ivPicturePreview.setBackgroundColor(getResources().getColor(R.color.ivEmptyColor));
        }
        Log.e(TAG, "No Stored Pictures");
        return;
    }

    /**
     * A path counts as valid only if it ends in ".jpg" and getFileSize reports more than zero
     * bytes; any exception also yields false.
     */
    private boolean checkPictureValid(String path) {
        if (path == null || !path.endsWith(".jpg")) {
            return false;
        }

        File file = new File(path);
        try {
            long length = getFileSize(file);
            if (length > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears the empty-state background color before loading, so a thumbnail drawn after an empty
     * state shows no colored fill behind it.
     */
    private void updatePreViewPicture(String path) {
        if (useBottomCoverBar) {
            ivPicturePreviewHolder.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            ivPicturePreview.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        Glide.with(OdinPhysicalShowActivity.this).load(path).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into(useBottomCoverBar ? ivPicturePreviewHolder : ivPicturePreview);
    }

    /***
     * 获取文件大小，文件不存在时创建空文件并返回0
     */
    private long getFileSize(File file) throws Exception {

        // The size comes from available() on a freshly opened stream, closed by
        // try-with-resources; an IOException from createNewFile goes back to checkPictureValid,
        // which returns false.
        long size = 0;

        if (file.exists()) {

            try (FileInputStream fis = new FileInputStream(file)) {

                size = fis.available();
            }

        } else {

            file.createNewFile();

            Log.e("获取文件大小", "文件不存在!");
        }

        return size;
    }

    /**
     * 从相机目录获取
     */
    private String getLastFromSystemCameraDir() {
        // getLatestPhoto returns a pair whose second value is the path; a null pair means no photo
        // was found and null is passed on.
        Pair<Long, String> res = GetRecentPictureUtils.getLatestPhoto(mContext);
        if (res == null) return null;
        Log.e(TAG, "long: " + res.first + " String: " + res.second);
        return res.second;
    }

    /**
     * 从App沙盒目录中获取
     */
    private String getLastFromAppFilesDir() {
        String scanPath = Constants.PHYSICAL_SHOW_CAPTURE_PATH;
        final File[] pictures = new File(scanPath).listFiles();
        // listFiles returns null when the folder is missing, and it also lists subfolders, which
        // take part in the newest-entry scan.
        if (pictures != null && pictures.length > 0) {
            long latestDateCreated = 0;
            int latestIndex = 0;
            for (int i = 0; i < pictures.length; i++) {
                long curDateCreated = pictures[i].lastModified();
                // A lastModified of 0 is treated as "nothing chosen yet", so the scan keeps the
                // newest file by modification time. If every file reports 0, the last entry is
                // returned.
                if (latestDateCreated == 0) {
                    latestDateCreated = curDateCreated;
                    latestIndex = i;
                } else {
                    if (curDateCreated > latestDateCreated) {
                        latestDateCreated = curDateCreated;
                        latestIndex = i;
                    }
                }
            }
            return pictures[latestIndex].getAbsolutePath();
        }
        return null;
    }

    @Override
    protected void setListener() {
        // Registers this activity as click handler for either the normal or the holder widget set,
        // matching the layout chosen in init; the preview overlay buttons and the microphone
        // switch are in both sets.
        if (useBottomCoverBar) {
            setViewOnClickListener(this, tv_capture_edit, ivCaptureCancel, tvCaptureUpload, ivMikeSwitch, ivPicCaptureHolder, ivCameraSwitchHolder, tvVideoNotSelectHolder, tvSelectHolder, tvPictureNotSelectHolder, ivPicturePreviewHolder);
        } else {
            setViewOnClickListener(this, tv_capture_edit, ivCaptureCancel, tvCaptureUpload, ivMikeSwitch, ivPicCapture, ivCameraSwitch, tvVideoNotSelect, tvSelect, tvPictureNotSelect, ivPicturePreview);
        }
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pushSwitchStatus) {
                    dialog.show();
                } else {
                    exitPhysicalShow();
                    finish();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera_switch://切换摄像头
            case R.id.iv_camera_switch_holder:
                // The stored preference, not cameraFlag, decides the new camera: 0 becomes 1 and 1
                // becomes 0; the camera is switched first, then the new id is saved and passed to
                // the hardware encoder thread if one is running.
                int status = SharedPreUtils.getInstance().getInt("PhysicalShowCameraStatus", 0);
                status = (status == 0) ? 1 : 0;
                changeCamera(status);
                SharedPreUtils.getInstance().putInt("PhysicalShowCameraStatus", status);
                if (useMediaCodec) {
                    if (cameraHWEncodeThread != null) {
                        cameraHWEncodeThread.setCameraID(status);
                    }
                }
                break;
            case R.id.iv_capture_cancel:
                //取消
                if (flCapturePreview != null && llPhysicalShow != null) {
                    flCapturePreview.setVisibility(View.GONE);
                    llPhysicalShow.setVisibility(View.VISIBLE);
                }
                if (cameraCapturePath != null) {
                    File file = new File(cameraCapturePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                break;
            case R.id.iv_mike_switch://麦克风
                mikeStatus = SharedPreUtils.getInstance().getBoolean("PhysicalShowMikeStatus", false);
                Log.d(TAG, " mikeStatus: " + mikeStatus);
                // Switching off stops the encoder thread and drops the encoder reference, so the
                // next switch-on finds it null and builds a fresh one; the audio capture object is
                // ended here and replaced on the next switch-on.
                if (mikeStatus) {
                    if (useMediaCodec) {
                        if (audioCaptureAndHWEncodeThread != null) {
                            audioCaptureAndHWEncodeThread.exit();
                            audioCaptureAndHWEncodeThread = null;
                        }

                        if (audioHWEncoder != null) {
                            audioHWEncoder = null;
                        }
                    } else {
                        if (audioCaptureAndEncodeThread != null) {
                            audioCaptureAndEncodeThread.exit();
                            audioCaptureAndEncodeThread = null;
                        }
                    }

                    if (audioCapture != null) {
                        audioCapture.endCapture();
                    }

                    SharedPreUtils.getInstance().putBoolean("PhysicalShowMikeStatus", false);
                    ivMikeSwitch.setImageResource(R.mipmap.mike_close);
                    return;
                }

                // A new AudioCapture is made on each switch-on; the encoder is prepared before
                // capture begins, and the encoder thread is created last, reading from the capture
                // instance with its buffer size.
                audioCapture = new AudioCapture();
                if (audioCapture != null) {
                    try {
                        if (useMediaCodec) {
                            if (audioHWEncoder == null) {
                                Log.d(TAG, " audioHWEncoder == null");
                                audioMediaCodecInit();
                                if (audioHWEncoder == null) {
                                    Log.e(TAG, "HW Audio MediaCodec Init Error");
                                    return;
                                }
                            } else {
                                Log.e(TAG, " audioHWEncoder != null");
                            }
                        } else {
                            // The software path sets up the native AAC encoder with 1 channel, 48
                            // kHz and 131072 bps, the same values as the hardware format.
                            StreamerLibrary.aacEncoderInit(1, 48000, 128 * 1024, "libfdk_aac");
                        }

                        audioCapture.initMetaData();
                        audioCapture.startCapture();
                        ivMikeSwitch.setImageResource(R.mipmap.mike_switch);

                        if (useMediaCodec) {
                            audioHWEncoder.start();
                            audioCaptureAndHWEncodeThread = new AudioCaptureAndHWEncodeThread(audioCapture.getInstance()
                                    , audioHWEncoder, audioCapture.getBufferSizeInBytes());
                            audioCaptureAndHWEncodeThread.setAudioAACHWEncoderListener(this);
                            audioCaptureAndHWEncodeThread.start();
                        } else {
                            audioCaptureAndEncodeThread = new AudioCaptureAndEncodeThread(audioCapture.getInstance()
                                    , audioCapture.getBufferSizeInBytes());
                            audioCaptureAndEncodeThread.start();
                            audioCaptureAndEncodeThread.setAudioAACSoftEncoderListener(this);
                        }

                        // The preference is set to on only after capture and encoding have
                        // started; either caught exception leaves it off, so the next click tries
                        // to start again.
                        SharedPreUtils.getInstance().putBoolean("PhysicalShowMikeStatus", true);

                    } catch (AudioConfigurationException e) {
                        e.printStackTrace();
                    } catch (StartRecordingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "audioCapture null");
                }
                break;
            case R.id.iv_pic_capture_holder:
            case R.id.iv_pic_capture://截图/推流
                Log.d(TAG, "moduleStatus: " + moduleStatus);
                // Photo mode: the capture folder is made if needed, the file is named by the
                // current milliseconds with ".jpg", the camera writes the JPEG, and the broadcast
                // lets the receiver validate it 200 ms later.
                if (moduleStatus) {
                    //截图
                    if (odinCamera != null) {
                        File folder = new File(Constants.PHYSICAL_SHOW_CAPTURE_PATH);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        File file = new File(Constants.PHYSICAL_SHOW_CAPTURE_PATH, System.currentTimeMillis() + ".jpg");
                        odinCamera.encodeJPEG(file.getAbsolutePath());
                        notifyPreviewChange(file.getAbsolutePath());
                        cameraCapturePath = file.getAbsolutePath();
                    } else {
                        Log.e(TAG, "OdinCamera == null");
                    }
                } else if (odinCamera == null) {
                    // Without the camera permission neither the camera nor the encoder was made.
                    Log.e(TAG, "OdinCamera == null");
                } else {
                    // Starting a push with MediaCodec starts the encoder and an encoder thread
                    // that reads the camera's byte queue at 720x1280 with the stored camera id;
                    // both steps are skipped once startStatus is set, because MediaCodec.start
                    // throws on a codec that is already running.
                    if (!pushSwitchStatus) {
                        //开始推流
                        if (useMediaCodec) {
                            if (!startStatus) {
                                videoHWEncoder.start();
                                cameraHWEncodeThread = new CameraHWEncodeThread(odinCamera.getByteQueue(), videoHWEncoder, getExternalFilesDir(null), 720, 1280);
                                cameraHWEncodeThread.setCameraID(SharedPreUtils.getInstance().getInt("PhysicalShowCameraStatus", 0));
                                cameraHWEncodeThread.setCameraH264HWEncoderListener(this);
                                cameraHWEncodeThread.start();
                            }
                        } else {
                            cameraSoftEncodeThread = new CameraSoftEncodeThread(odinCamera.getByteQueue(), getExternalFilesDir(null));
                            cameraSoftEncodeThread.setCameraH264SoftEncoderListener(this);
                            cameraSoftEncodeThread.start();
                        }

                        // Enables frame transfer from the camera to the encoder queue, then
                        // announces the stream as address:port using the port startThread actually
                        // bound.
                        odinCamera.setTransferFlag(true);

                        socketService.writeData(new MobileBoothBean(true, CommonUtils.getWifiAddr() + ":" + realRtspPort));

                        if (useBottomCoverBar) {
                            ivPicCaptureHolder.setImageResource(R.mipmap.audio_video_push);
                        } else {
                            ivPicCapture.setImageResource(R.mipmap.audio_video_push);
                        }

                        pushSwitchStatus = true;
                    } else {
                        //停止推流
                        odinCamera.setTransferFlag(false);
                        socketService.writeData(new MobileBoothBean(false, CommonUtils.getWifiAddr() + ":" + realRtspPort));
                        if (useBottomCoverBar) {
                            ivPicCaptureHolder.setImageResource(R.mipmap.capture);
                        } else {
                            ivPicCapture.setImageResource(R.mipmap.capture);
                        }
                        startStatus = true;
                        pushSwitchStatus = false;
                    }
                }

                break;
            case R.id.iv_picture_preview_holder:
            case R.id.iv_picture_preview://图片预览
                // Everything is released before opening the file screen, because this activity
                // finishes afterwards; a running push is first announced as stopped.
                if (pushSwitchStatus) {
                    socketService.writeData(new MobileBoothBean(false, CommonUtils.getWifiAddr() + ":" + realRtspPort));
                }
                exitPhysicalShow();
                startActivity(new Intent(mContext, FileActivity.class));
                finish();
                break;
            case R.id.tv_capture_edit:
                //图片编辑
                Intent intent = new Intent(OdinPhysicalShowActivity.this, ImageCropActivity.class);
                intent.putExtra("camera_path", cameraCapturePath);
                startActivityForResult(intent, PHOTO_CROP_WITH_DATA);
                break;
            case R.id.tv_capture_upload:
                //上传
                updatePreViewPicture(cameraCapturePath);
                //去上传
                CommonUtil.sendLocalBroadcast(mContext, "SendFile", cameraCapturePath);
                if (flCapturePreview != null && llPhysicalShow != null) {
                    flCapturePreview.setVisibility(View.GONE);
                    llPhysicalShow.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_video_not_select_holder:
            case R.id.tv_video_not_select://视频推流
                // Switching to video mode clears moduleStatus, so orientation messages resume
                // during a push, and the capture icon shows whether a push is running; an active
                // push is announced again to the peer.
                if (useBottomCoverBar) {
                    tvVideoNotSelectHolder.setText(R.string.empty);
                    tvSelectHolder.setText(R.string.audio_video_push);
                    tvPictureNotSelectHolder.setText(R.string.camera_capture);
                    moduleStatus = false;
                    if (pushSwitchStatus) {
                        ivPicCaptureHolder.setImageResource(R.mipmap.audio_video_push);
                    } else {
                        ivPicCaptureHolder.setImageResource(R.mipmap.capture);
                    }
                } else {
                    tvVideoNotSelect.setText(R.string.empty);
                    tvSelect.setText(R.string.audio_video_push);
                    tvPictureNotSelect.setText(R.string.camera_capture);
                    moduleStatus = false;
                    if (pushSwitchStatus) {
                        ivPicCapture.setImageResource(R.mipmap.audio_video_push);
                    } else {
                        ivPicCapture.setImageResource(R.mipmap.capture);
                    }
                }
                if (pushSwitchStatus) {
                    socketService.writeData(new MobileBoothBean(true, CommonUtils.getWifiAddr() + ":" + realRtspPort));
                }
                break;
            case R.id.tv_picture_not_select_holder:
            case R.id.tv_picture_not_select://拍照模式
                // Switching to photo mode sets moduleStatus and shows the capture icon; a running
                // push keeps streaming, but orientation changes are no longer sent.
                if (useBottomCoverBar) {
                    tvVideoNotSelectHolder.setVisibility(View.VISIBLE);
                    tvVideoNotSelectHolder.setText(R.string.audio_video_push);
                    tvSelectHolder.setText(R.string.camera_capture);
                    tvPictureNotSelectHolder.setText(R.string.empty);
                    moduleStatus = true;
                    ivPicCaptureHolder.setImageResource(R.mipmap.capture);
                } else {
                    tvVideoNotSelect.setVisibility(View.VISIBLE);
                    tvVideoNotSelect.setText(R.string.audio_video_push);
                    tvSelect.setText(R.string.camera_capture);
                    tvPictureNotSelect.setText(R.string.empty);
                    moduleStatus = true;
                    ivPicCapture.setImageResource(R.mipmap.capture);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed before teardown, so a capture broadcast arriving afterwards is not
        // handled.
        super.onDestroy();
        LocalBroadcastManager.getInstance(OdinPhysicalShowActivity.this).unregisterReceiver(updatePreviewImageReceiver);
        LocalBroadcastManager.getInstance(OdinPhysicalShowActivity.this).unregisterReceiver(screenDirectionReceiver);

        exitPhysicalShow();
    }

    @Override
    public void onSoftEncodeAFrame(byte[] data) {
        // Software frames are stamped with wall-clock time split into seconds and leftover
        // microseconds; 5123 ms gives 5123000 µs, so ts is 5 and tms is 123000.
        if (streamServer != null) {
            long uSeconds = System.currentTimeMillis() * 1000;

            long ts = uSeconds / 1000000;
            long tms = uSeconds % 1000000;

            streamServer.onFrameReady(data, ts, tms);
        }
    }

    @Override
    public void onAACSoftEncodeAFrame(byte[] data) {
        // Audio frames get the same seconds-plus-microseconds wall-clock timestamp as software
        // video frames.
        if (streamServer != null) {
            long uSeconds = System.currentTimeMillis() * 1000;

            long ts = uSeconds / 1000000;
            long tms = uSeconds % 1000000;
            streamServer.onAudioFrameReady(data, ts, tms);
        }
    }

    /**
     * Cleared after the first hardware video frame, so the hex conversion in onHWEncodeFrame runs
     * only once.
     */
    boolean isFirstVideoFrame = true;

    /**
     * Timestamps come from the encoder thread and are passed to the server unchanged; the frame is
     * forwarded before the first-frame hex step.
     */
    @Override
    public void onHWEncodeFrame(byte[] data, long ts, long tms) {
        //callback stream to rtsp stream
        if (streamServer != null) {
            streamServer.onFrameReady(data, ts, tms);
        }

        if (isFirstVideoFrame) {
            String hex = "";
            for (int i = 0; i < data.length; i++) {
                String str = Integer.toHexString(data[i] & 0xFF);
                if (str.length() == 1) {
                    hex += "0" + str;
                } else {
                    hex += str;
                }
            }
            isFirstVideoFrame = false;
        }
    }

    /**
     * Cleared after the first hardware audio frame, so the hex conversion in onAACHWEncodeAFrame
     * runs only once.
     */
    boolean isFirstAudioFrame = true;

    /**
     * Same pattern as the video callback, except the first-frame hex step runs before the frame is
     * forwarded.
     */
    @Override
    public void onAACHWEncodeAFrame(byte[] data, long ts, long tms) {
        if (isFirstAudioFrame) {
            String hex = "";
            for (int i = 0; i < data.length; i++) {
                String str = Integer.toHexString(data[i] & 0xFF);
                if (str.length() == 1) {
                    hex += "0" + str;
                } else {
                    hex += str;
                }
            }
            isFirstAudioFrame = false;
        }

        if (streamServer != null) {
            streamServer.onAudioFrameReady(data, ts, tms);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled crop, leaves the current capture
        // unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == PHOTO_CROP_WITH_DATA) {
            if (data != null) {
                // The cropped file's path replaces cameraCapturePath, so upload and cancel act on
                // the cropped image, which is decoded at full size into the overlay.
                cameraCapturePath = data.getStringExtra("camera_path");
                Bitmap bitmap = BitmapFactory.decodeFile(cameraCapturePath);
                ivCapturePreview.setImageBitmap(bitmap);
            }
        }
    }
}

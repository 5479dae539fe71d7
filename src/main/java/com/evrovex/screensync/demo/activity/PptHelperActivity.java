/*
 * Mirrors a slide deck shown on the remote screen and lets the user page through it, draw on it
 * and drive it by touch. Thumbnails are requested through socketService with the local Wi-Fi
 * address and a port opened by ServerThread. A "PPT_Thumbnail" local broadcast then reports the
 * page count, and initPPT fills the pager with one ImagePreviewFragment per JPEG under the ppt
 * folder. Page turns flow both ways: pager moves send a 1-based page number, and page-turn
 * broadcasts move the pager with isPageSelecte cleared so the move is not sent back. The margins
 * initPPT derives from the first picture are read by the touch listener, which maps touches into a
 * 1920 by 1080 space and sends them as down, move and up events.
 */
package com.evrovex.screensync.demo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrovex.filemanager.fragment.ImagePreviewFragment;
import com.evrovex.filemanager.utils.CustomViewPager;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.adapter.SimpleFragmentAdapter;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.base.OnItemClickListener;
import com.evrovex.screensync.demo.data.PptThumbnailLeftRigitEmpty;
import com.evrovex.screensync.demo.data.PptThumbnailTopBottomEmpty;
import com.evrovex.screensync.demo.floatwindow.brush.GestureTrackViewNew;
import com.evrovex.screensync.demo.floatwindow.brush.PaintSetPopupWindow;
import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.socket.bean.HandWritingBean;
import com.evrovex.screensync.demo.socket.bean.PPTSendBean;
import com.evrovex.screensync.demo.socket.bean.RemoteBean;
import com.evrovex.screensync.demo.socket.server.ServerThread;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.FileUtils;
import com.evrovex.screensync.demo.utils.ScreenInfoUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.utils.ToastUtil;
import com.evrovex.screensync.demo.widget.ClickImageView;
import com.evrovex.screensync.demo.widget.ClickImageViewNew;
import com.evrovex.screensync.demo.widget.ExitLoadingDialog;
import com.evrovex.screensync.demo.widget.ExitThumbnailDialog;
import com.evrovex.screensync.demo.widget.PPTDialog;
import com.evrovex.screensync.demo.widget.PPTHelperDialog;
import com.evrovex.screensync.demo.widget.SimpleClickImageView;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PptHelperActivity extends BaseActivity {

    /**
     * Log tag used only by closeFileTransferThread; the other log calls pass their own literal
     * tags.
     */
    private static String TAG = "PptHelper";
    private CustomViewPager pptPager;
    private TextView mTips;
    /**
     * Parallel lists rebuilt together by initPPT: images holds one path (or "default") per page,
     * fragments one preview per entry of images, both in page order.
     */
    private List<Fragment> fragments;
    private SimpleFragmentAdapter adapter;
    private List<String> images;

    private ClickImageView ivEraser;
    private ClickImageView ivUnfold;
    private ClickImageViewNew ivDoodle;
    private SimpleClickImageView ivFile;
    private SimpleClickImageView ivBack;
    private GestureTrackViewNew mGestureView;

    private PPTDialog dialog;
    private PPTHelperDialog helperDialog;
    /**
     * Zero-based index of the page in the pager; onPageSelected, the page-turn broadcast and the
     * status dialog set it, and initPPT and the thumbnail dialog read it.
     */
    private int pos = 0;
    private TextView tvLast;
    private TextView tvNext;
    /**
     * Connection manager taken from socketService in service(); when present it is handed to every
     * new ServerThread.
     */
    IConnectionManager mManager = null;
    private PPTBroadcastReceiver mBroadcastReceiver;

    /**
     * Set from the intent extras in init and onNewIntent; when true the activity asks for
     * thumbnails of the file at mPath itself, and status broadcasts are ignored.
     */
    private boolean isLoadPPt = false;
    private String mPath = "";
    /**
     * Identifier of the deck on screen; it names the folder initPPT reads, and the doodle and
     * eraser tools stay off while it is null.
     */
    private String mFileId;
    private ExitLoadingDialog exitLoadingDialog;
    private ExitThumbnailDialog thumbnailLoadingDialog;
    private PptThumbnailLeftRigitEmpty pptThumbnailLeftRigitEmpty;//保存缩略图左右留空时计算出的参数信息
    private PptThumbnailTopBottomEmpty pptThumbnailTopBottomEmpty;//保存缩略图上下留空时计算出的参数信息
    private ServerThread serverThread;
    /**
     * Cleared only just before the page-turn broadcast moves the pager, so the next onPageSelected
     * skips sending that page back and sets the flag again.
     */
    private boolean isPageSelecte = true;
    /**
     * Pixel size of the first page's picture, or 320 by 180 when that file is missing; initPPT
     * derives the three margins below from it.
     */
    private int thumbnailPictureWidth;
    private int thumbnailPictureHeight;
    private int emptyValueOfHeight;//缩略图上下留空的距离
    /**
     * Each flag marks that the touch listener has built the matching bounds object for the current
     * margins; init and initPPT clear both so the bounds are rebuilt on the next touch.
     */
    private boolean emptyValueOfHeightFlag;
    private int emptyValueOfWidth;//缩略图左右留空的距离
    private boolean emptyValueOfWidthFlag;
    /**
     * Horizontal margin left when the picture is fitted to a height of 1080 inside a width of
     * 1920, from getPCEmptyWidth.
     */
    private int emptyValueOfWidthPC;
    /**
     * True between a sent down event and the next up or cancel, so a move never reaches the remote
     * without a down before it.
     */
    private boolean hasSentDownEvent = false;
    /**
     * Set after the first click in landscape refreshes the screen sizes through updateScreenInfo,
     * so the window is measured at most once per init.
     */
    private boolean checkScreenInfo;

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        // requestWindowFeature has to run before the layout is set as content, so the title and
        // fullscreen flags are applied first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams param = this.getWindow().getAttributes();
        param.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        this.getWindow().setAttributes(param);
        setContentView(R.layout.activity_ppt_helper);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes the getIntent calls below, and any later ones, read the new
        // extras instead of those that first started the activity.
        setIntent(intent);
        isLoadPPt = getIntent().getBooleanExtra("need_self_load_ppt_thumbnail", false);
        mPath = getIntent().getStringExtra("need_self_load_ppt_thumbnail_path");
        if (isLoadPPt) {
            if (thumbnailLoadingDialog != null) {
                thumbnailLoadingDialog.show();
                if (mTips != null) {
                    mTips.setVisibility(View.GONE);
                }
            }

            // A transfer server is started and the request sent only with a non-empty path and a
            // bound socket service; otherwise the loading dialog is closed and a parameter error
            // is shown.
            if (mPath != null && mPath.length() > 0 && socketService != null) {
                int port = startFileTransferThread();
                if (port != -1) {
                    String id = FileUtils.getFileMD5(mPath);
                    // The request carries the file's MD5 as its id, the "All" mode and the local
                    // Wi-Fi address joined to the bound port as "address:port".
                    socketService.writeData(new PPTSendBean(id, "All", CommonUtils.getWifiAddr() + ":" + port));
                } else {
                    // When no port could be bound, startFileTransferThread leaves the last failed
                    // ServerThread in the field, so it is closed here before the port error is
                    // shown.
                    closeFileTransferThread();
                    thumbnailLoadingDialog.dismiss();
                    ToastUtil.showToast(getResources().getString(R.string.port_used));
                }
            } else {
                thumbnailLoadingDialog.dismiss();
                ToastUtil.showToast(getResources().getString(R.string.param_error));
            }
        }
    }

    private boolean isScreenPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Stores the window rect's horizontal extent through MyApp.setHeight and its vertical extent
     * through MyApp.setWidth, recomputing each scale only when the stored value changed. The
     * horizontal scale maps that extent minus a 60 dp strip onto 1920: with a 2000 px wide window
     * and dip2px(60) at 180 px, hScale is 1920 / 1820, about 1.055. The vertical scale maps the
     * height onto 1080.
     */
    private void updateScreenInfo(Rect rect) {
        if (rect != null) {
            int width = rect.right - rect.left;
            if (width != MyApp.getHeight()) {
                MyApp.setHeight(width);
                float hScaleNew = 1920.0F / ((float) width - CommonUtils.dip2px(60));
                MyApp.updatehScale(hScaleNew);
            }
            int height = rect.bottom - rect.top;
            if (height != MyApp.getWidth()) {
                MyApp.setWidth(height);
                float wScaleNew = 1080.0F / height;
                MyApp.updatewScale(wScaleNew);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void init() {
        super.init();

        // All touch-mapping state is reset here, so margins and bounds from an earlier deck are
        // not reused.
        thumbnailPictureWidth = 0;
        thumbnailPictureHeight = 0;
        emptyValueOfHeight = 0;
        emptyValueOfHeightFlag = false;
        emptyValueOfWidth = 0;
        emptyValueOfWidthFlag = false;
        emptyValueOfWidthPC = 0;
        hasSentDownEvent = false;
        checkScreenInfo = false;

        // The preference records that the helper is open; onDestroy sets it back to false.
        SharedPreUtils.getInstance().putBoolean("is_ppt_helper_open", true);

        isLoadPPt = getIntent().getBooleanExtra("need_self_load_ppt_thumbnail", false);
        mPath = getIntent().getStringExtra("need_self_load_ppt_thumbnail_path");

        // The receiver is registered on the application context for the four PPT actions and
        // unregistered in onDestroy.
        mBroadcastReceiver = new PPTBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PPT_PAGE_TURN_RESPONSE");
        intentFilter.addAction("PPT_STATUS_RESPONSE");
        intentFilter.addAction("PPTColor");
        intentFilter.addAction("PPT_Thumbnail");
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getInstance(), mBroadcastReceiver, intentFilter);

        // The adapter wraps the same fragments list that initPPT later clears and refills before
        // calling refresh.
        images = new ArrayList<>();
        fragments = new ArrayList<>();
        adapter = new SimpleFragmentAdapter(getSupportFragmentManager(), fragments);
        pptPager.setAdapter(adapter);
        pptPager.setIsPagingEnabled(true);

        // A positive pageNum extra means the pager is filled from fileId's folder at once;
        // otherwise the tips view stays visible until a thumbnail broadcast arrives.
        mFileId = getIntent().getStringExtra("fileId");
        int pageNum = getIntent().getIntExtra("pageNum", 0);
        if (pageNum > 0) {
            initPPT(pageNum, false);
        } else {
            mTips.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 在指定端口创建文件传输服务，失败时返回-1
     */
    private int createThreadAndServerSocket(int port) {
        // The new ServerThread replaces serverThread even when binding fails, so the caller is
        // left to close it; mManager is passed only once service() has obtained it.
        if (mManager != null) {
            serverThread = new ServerThread(mContext, "", port, mManager);
        } else {
            serverThread = new ServerThread(mContext, "", port);
        }
        try {
            serverThread.createServerSocket();
            return port;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Closes any previous server, then tries ports upward from SocketConstants.SERVER_PORT_PPT to
     * 13437 and stops at the first that binds. If none binds, the loop ends with port at 13438,
     * which becomes -1, and the thread is not started; a successful bind starts the thread and
     * returns that port.
     */
    private int startFileTransferThread() {
        if (serverThread != null) {
            serverThread.close();
            serverThread = null;
        }
        int port = SocketConstants.SERVER_PORT_PPT;
        while (port <= 13437) {
            if (createThreadAndServerSocket(port) != -1) {
                break;
            }
            port++;
        }
        if (port > 13437) {
            port = -1;
        }
        if (port != -1) {
            serverThread.start();
        }
        return port;
    }

    /**
     * Logs instead of failing when no server exists, which matters because onDestroy and the
     * thumbnail broadcast call it whether or not one was started.
     */
    private void closeFileTransferThread() {
        if (serverThread != null) {
            serverThread.close();
            serverThread = null;
        } else {
            Log.e(TAG, "closeFileTransferThread() serverThread == null");
        }
    }

    @Override
    protected void service() {
        // mManager is read before startFileTransferThread below so the new ServerThread receives
        // it.
        if (socketService != null) {
            mManager = socketService.getManager();
        }

        // Unlike onNewIntent, an empty or null path here shows no dialog and no toast.
        if (isLoadPPt) {
            if (mPath != null && mPath.length() > 0) {
                int port = startFileTransferThread();
                if (port != -1) {
                    exitLoadingDialog.show();
                    if (mTips != null) {
                        mTips.setVisibility(View.GONE);
                    }
                    String id = FileUtils.getFileMD5(mPath);
                    socketService.writeData(new PPTSendBean(id, "All", CommonUtils.getWifiAddr() + ":" + port));
                } else {
                    closeFileTransferThread();
                    ToastUtil.showToast(getResources().getString(R.string.port_used));
                }
            }
        } else {
            socketService.writeData(new PPTSendBean());
        }
    }

    /**
     * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates no
     * pixels, so reading a slide's size does not load the image.
     */
    private BitmapFactory.Options getPictureOption(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Rebuilds the page list for pages 1 to pageNum under ppt/<mFileId>/<n>.jpg on external
     * storage. With error set, each missing file is listed as "default"; without it every path is
     * listed whether or not it exists. Only page 1 is measured, so all pages are treated as
     * sharing its proportions. It then refreshes the adapter, returns the pager to pos and
     * replaces the thumbnail dialog with one over the new list.
     */
    private void initPPT(int pageNum, boolean error) {
        images.clear();
        fragments.clear();
        for (int i = 1; i <= pageNum; i++) {
            if (error) {
                String path = Environment.getExternalStorageDirectory().getPath() + "/com.evrovex.screensync.demo/ppt/" + mFileId + "/" + i + ".jpg";
                File fileExist = new File(path);
                if (fileExist.exists()) {
                    images.add(path);
                } else {
                    images.add("default");
                }
            } else {
                images.add(Environment.getExternalStorageDirectory().getPath() + "/com.evrovex.screensync.demo/ppt/" + mFileId + "/" + i + ".jpg");
            }

            //只需要获取一次，缩图宽高获取异常时使用默认值320*180
            if (i == 1) {
                String path = Environment.getExternalStorageDirectory().getPath() + "/com.evrovex.screensync.demo/ppt/" + mFileId + "/" + i + ".jpg";
                File fileExist = new File(path);
                if (fileExist.exists()) {
                    BitmapFactory.Options options = getPictureOption(path);
                    thumbnailPictureWidth = options.outWidth;
                    thumbnailPictureHeight = options.outHeight;
                } else {
                    thumbnailPictureWidth = 320;
                    thumbnailPictureHeight = 180;
                }
                // The fit box is MyApp.getHeight() minus 60 dp across by MyApp.getWidth() down.
                // For a 320 by 180 picture in a 1860 by 1080 box, getEmptyHeight gives 1860 / 320
                // * 180 = 1046, leaving 34 px split top and bottom; getEmptyWidth gives 1080 / 180
                // * 320 = 1920, not under 1860, so 0.
                emptyValueOfHeight = getEmptyHeight(thumbnailPictureWidth, thumbnailPictureHeight, MyApp.getHeight() - CommonUtils.dip2px(60), MyApp.getWidth());
                emptyValueOfWidth = getEmptyWidth(thumbnailPictureWidth, thumbnailPictureHeight, MyApp.getHeight() - CommonUtils.dip2px(60), MyApp.getWidth());
                // The same picture fitted to 1080 inside 1920: 0 for 320 by 180, and 480 for 1024
                // by 768.
                emptyValueOfWidthPC = getPCEmptyWidth(thumbnailPictureWidth, thumbnailPictureHeight);
                // A new deck may have other margins: the touch listener works its bounds out again.
                emptyValueOfHeightFlag = false;
                emptyValueOfWidthFlag = false;
            }
        }
        for (String image : images) {
            ImagePreviewFragment fragment = ImagePreviewFragment.getInstance(image);
            fragments.add(fragment);
        }
        adapter.refresh(fragments);
        // pos survives the rebuild, so a page set from the status reply is shown once the
        // thumbnails arrive.
        pptPager.setCurrentItem(pos);

        // Tapping a page in the thumbnail dialog moves the pager, which fires onPageSelected and
        // so sends that page to the remote.
        dialog = new PPTDialog(mContext, images, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                pptPager.setCurrentItem(position);
                adapter.refresh(fragments);
                pptPager.setCurrentItem(position);
                dialog.dismiss();
            }
        });
        mTips.setText("");
    }

    @Override
    protected void findViewById() {
        // These views are looked up here because init uses pptPager and mTips directly.
        pptPager = (CustomViewPager) findViewById(R.id.pager_ppt);
        mTips = (TextView) findViewById(R.id.tv_tips);
        mGestureView = (GestureTrackViewNew) findViewById(R.id.gtv_trackview);
        tvLast = (TextView) findViewById(R.id.tv_last);
        tvNext = (TextView) findViewById(R.id.tv_next);
        ivBack = (SimpleClickImageView) findViewById(R.id.iv_back);
        ivUnfold = (ClickImageView) findViewById(R.id.iv_unfold);
        ivDoodle = (ClickImageViewNew) findViewById(R.id.iv_doodle);
        ivEraser = (ClickImageView) findViewById(R.id.iv_eraser);
        ivFile = (SimpleClickImageView) findViewById(R.id.iv_file);

        // Both loading dialogs end the session as back does: they send the close request for
        // mFileId when connected, then finish the activity.
        exitLoadingDialog = new ExitLoadingDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != socketService) {
                    socketService.writeData(new PPTSendBean(mFileId, false, true));
                }
                finish();
            }
        });

        thumbnailLoadingDialog = new ExitThumbnailDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != socketService) {
                    socketService.writeData(new PPTSendBean(mFileId, false, true));
                }
                finish();
            }
        });
        // Strokes are sent as handwriting messages with the width fixed at 6, whatever width the
        // view reports; an erase sends the stroke id alone.
        mGestureView.setTouchPathListener(new GestureTrackViewNew.OnTouchPathListener() {
            @Override
            public void handWriting(String points, int width, String color, String id) {
                socketService.writeData(new HandWritingBean(id, 6, color, points, true));
            }

            @Override
            public void eraser(String id) {
                socketService.writeData(new HandWritingBean(id));
            }
        });
    }

    /**
     * Builds the mapping for pictures with side margins. Touch x, after subtracting half the
     * margin, is scaled from the picture's drawn width onto 1920 less the PC margin, then shifted
     * right by half that margin; y is scaled from MyApp.getWidth() onto 1080. Example: a 1024 by
     * 768 picture gives emptyValueOfWidthPC 480, so pc_width is 1440 and pcXAdd 240, and a touch
     * at the picture's left edge lands at x 240.
     */
    private PptThumbnailLeftRigitEmpty calcTransferInfoForLeftRightEmpty(int emptyvalueofwidth, int emptyvalueofWidthPC) {
        PptThumbnailLeftRigitEmpty pptThumbnailLeftRigitEmpty = new PptThumbnailLeftRigitEmpty();
        int image_view_width = MyApp.getWidth();
        int image_view_height = MyApp.getHeight() - CommonUtils.dip2px(60) - emptyvalueofwidth;
        int pc_width = 1920;
        if (emptyvalueofWidthPC > 0) {
            pc_width -= emptyvalueofWidthPC;
            pptThumbnailLeftRigitEmpty.setPcXAdd(emptyvalueofWidthPC / 2);
        } else {
            pptThumbnailLeftRigitEmpty.setPcXAdd(0);
        }
        float widthScaling = (float) pc_width / image_view_height;
        float heightScaling = (float) 1080 / image_view_width;
        pptThumbnailLeftRigitEmpty.setWidthScaling(widthScaling);
        pptThumbnailLeftRigitEmpty.setHeightScaling(heightScaling);
        // xMin and xMax bound the drawn picture horizontally; the touch listener drops touches
        // outside them.
        pptThumbnailLeftRigitEmpty.setxMin(emptyvalueofwidth / 2);
        pptThumbnailLeftRigitEmpty.setxMax(MyApp.getHeight() - CommonUtils.dip2px(60) - (emptyvalueofwidth / 2));
        return pptThumbnailLeftRigitEmpty;
    }

    /**
     * Only vertical bounds are kept; the touch listener derives the y scale from
     * emptyValueOfHeight itself.
     */
    private PptThumbnailTopBottomEmpty calcTransferInfoForTopBottomEmpty(int emptyvalueofheight) {
        PptThumbnailTopBottomEmpty pptThumbnailTopBottomEmpty = new PptThumbnailTopBottomEmpty();
        pptThumbnailTopBottomEmpty.setyMin(emptyvalueofheight / 2);
        pptThumbnailTopBottomEmpty.setyMax(MyApp.getWidth() - (emptyvalueofheight / 2));
        return pptThumbnailTopBottomEmpty;
    }

    @Override
    protected void setListener() {
        // One handler, onClick, serves all seven controls.
        setViewOnClickListener(this, tvLast, tvNext, ivBack, ivUnfold, ivDoodle, ivEraser, ivFile);

        pptPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The 1-based page number is sent for every move except one caused by the remote's
                // own page-turn broadcast.
                pos = position;
                if (isPageSelecte) {
                    socketService.writeData(new PPTSendBean(position + 1));
                } else {
                    isPageSelecte = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mGestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Margins of 2 px or less are treated as none and skip the bounds check.
                if (emptyValueOfHeight > 2) {
                    //每次只运算一次，减少对性能的损耗
                    if (!emptyValueOfHeightFlag) {
                        emptyValueOfHeightFlag = true;
                        pptThumbnailTopBottomEmpty = calcTransferInfoForTopBottomEmpty(emptyValueOfHeight);
                    }
                    //上下留空时如果触摸在Y轴方向上超出范围直接忽略本次触摸事件
                    if ((int) motionEvent.getY() < pptThumbnailTopBottomEmpty.getyMin() || (int) motionEvent.getY() > pptThumbnailTopBottomEmpty.getyMax()) {
                        // Returning true consumes the event, as every path of this listener does,
                        // and nothing is sent for a touch in the margin.
                        return true;
                    }
                }
                if (emptyValueOfWidth > 2) {
                    //每次只运算一次，减少对性能的损耗
                    if (!emptyValueOfWidthFlag) {
                        emptyValueOfWidthFlag = true;
                        pptThumbnailLeftRigitEmpty = calcTransferInfoForLeftRightEmpty(emptyValueOfWidth, emptyValueOfWidthPC);
                    }
                    //左右留空时如果触摸在X轴方向上超出范围直接忽略本次触摸事件
                    if ((int) motionEvent.getX() < pptThumbnailLeftRigitEmpty.getxMin() || (int) motionEvent.getX() > pptThumbnailLeftRigitEmpty.getxMax()) {
                        return true;
                    }
                }
                // The mapping is picked by which bounds object was built, and top-bottom margins
                // win when both exist. With top and bottom margins, x uses the global hScale and y
                // is measured from yMin and scaled over the picture's height: with a 34 px margin
                // in a 1080 px view the factor is 1080 / 1046, so yMin maps to 0 and yMax to 1080.
                // With no margins both global scales apply.
                int x, y;
                if (emptyValueOfHeightFlag) {
                    if (pptThumbnailTopBottomEmpty == null) {
                        return true;
                    }
                    x = (int) ((int) motionEvent.getX() * MyApp.gethScale());
                    y = (int) (((int) motionEvent.getY() - pptThumbnailTopBottomEmpty.getyMin()) * (1080.0F / (MyApp.getWidth() - emptyValueOfHeight)));
                } else if (emptyValueOfWidthFlag) {
                    if (pptThumbnailLeftRigitEmpty == null) {
                        return true;
                    }
                    y = (int) ((int) motionEvent.getY() * pptThumbnailLeftRigitEmpty.getHeightScaling());
                    x = (int) (((int) motionEvent.getX() - pptThumbnailLeftRigitEmpty.getxMin()) * pptThumbnailLeftRigitEmpty.getWidthScaling()) + pptThumbnailLeftRigitEmpty.getPcXAdd();
                } else {
                    x = (int) ((int) motionEvent.getX() * MyApp.gethScale());
                    y = (int) ((int) motionEvent.getY() * MyApp.getwScale());
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // When the down was dropped, for example because it landed in a margin,
                        // the first move inside the picture sends a down at that point so the
                        // remote still gets a whole gesture.
                        if(!hasSentDownEvent){
                            hasSentDownEvent = true;
                            socketService.writeData(new RemoteBean(1, "down", x + "," + y));
                        }
                        socketService.writeData(new RemoteBean(1, "move", x + "," + y));
                    }
                    break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Cancel is reported as an up, and the down flag is cleared for the next
                        // gesture.
                        socketService.writeData(new RemoteBean(1, "up", x + "," + y));
                        hasSentDownEvent = false;
                    }
                    break;
                    case MotionEvent.ACTION_DOWN:
                        hasSentDownEvent = true;
                        socketService.writeData(new RemoteBean(1, "down", x + "," + y));
                        break;
                    default:
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Teardown deletes the whole ppt folder, so thumbnails from this session are not reused by
        // a later one, and unregisters the receiver that init registered.
        SharedPreUtils.getInstance().putBoolean("is_ppt_helper_open", false);
        closeFileTransferThread();
        FileUtils.deleteDirectory(Environment.getExternalStorageDirectory().getPath() + "/com.evrovex.screensync.demo/ppt");
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getInstance(), mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the same close request as the exit dialogs and the back button before
        // finishing.
        if (socketService != null) {
            socketService.writeData(new PPTSendBean(mFileId, false, true));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the first click in landscape measures the window; later clicks keep those sizes,
        // even after a rotation.
        if (!checkScreenInfo && !isScreenPortrait(mContext)) {
            Rect rect = ScreenInfoUtils.getWindowRect(this);
            updateScreenInfo(rect);
            checkScreenInfo = true;
        }

        switch (v.getId()) {
            case R.id.tv_last:
                // Previous and next only ask the remote to turn; the pager follows when the
                // page-turn broadcast comes back.
                if (images != null && images.size() > 0) {
                    socketService.writeData(new PPTSendBean(false));
                }
                break;
            case R.id.tv_next:
                if (images != null && images.size() > 0) {
                    socketService.writeData(new PPTSendBean(true));
                }
                break;
            case R.id.iv_unfold:
                // dialog exists only after initPPT, so before a deck is loaded the button is
                // unchecked and a hint is shown instead.
                if (dialog != null) {
                    ivUnfold.setCheck(true);
                    dialog.showDialog(pos);
                    // The dismiss listener unchecks the button whichever way the dialog closes.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ivUnfold.setCheck(false);
                        }
                    });
                } else {
                    ivUnfold.setCheck(false);
                    ToastUtil.showToast(getResources().getString(R.string.open_ppt));
                }
                break;
            case R.id.iv_doodle:
                // setCheck advances the doodle state read back through getIsDoodleCheck, and the
                // eraser is unchecked so the two tools are never on together.
                ivDoodle.setCheck();
                ivEraser.setCheck(false);

                Log.e(" ppt助手 ", ivDoodle.getIsDoodleCheck() + mFileId);
                if (ivDoodle.getIsDoodleCheck() == 0) { // 关闭涂鸦
                    mGestureView.setVisibility(View.GONE);
                    socketService.writeData(new PPTSendBean("Cancel", ""));
                } else if (ivDoodle.getIsDoodleCheck() == 1 && mFileId != null) { // 默认红色的钢笔
                    String color = SharedPreUtils.getInstance().getString("PlayerColor");//保存的是RGB格式
                    if (color.isEmpty()) {
                        // Integer.toHexString(Color.RED) is "ffff0000"; dropping the first two
                        // characters removes the alpha and leaves "ff0000".
                        color = Integer.toHexString(Color.RED).substring(2);
                    }
                    //传给投屏端的使RGB格式
                    socketService.writeData(new PPTSendBean("Pen", color));//开始涂鸦
                    mGestureView.setVisibility(View.VISIBLE);
                    mGestureView.setType(GestureTrackViewNew.PAINT);
                    mGestureView.setTopButtomEmptyPix(100);
                } else if (ivDoodle.getIsDoodleCheck() == 2 && mFileId != null) { // 打开涂鸦的配置
                    new PaintSetPopupWindow(mContext, null).showPPTWindow(ivDoodle, true);
                } else { // 0 关闭涂鸦  1.打开涂鸦 默认钢笔2.修改钢笔或者橡皮
                    ivDoodle.setCheckFalse();
                    ivEraser.setCheck(false);
                    ToastUtil.showToast(getResources().getString(R.string.open_ppt));
                }
                break;
            case R.id.iv_eraser:
                // Turning the eraser off hides the gesture view and sends the same cancel as
                // closing the doodle tool; turning it on needs mFileId and unchecks the doodle
                // tool.
                if (ivEraser.isCheck()) { // 关闭橡皮
                    mGestureView.setVisibility(View.GONE);
                    ivEraser.setCheck(false);
                    socketService.writeData(new PPTSendBean("Cancel", ""));
                } else { // 打开橡皮
                    if (mFileId != null) {
                        ivEraser.setCheck(true);
                        ivDoodle.setCheckFalse();
                        socketService.writeData(new PPTSendBean("Eraser", ""));
                        mGestureView.setVisibility(View.VISIBLE);
                    } else {
                        ivDoodle.setCheckFalse();
                        ToastUtil.showToast(getResources().getString(R.string.open_ppt));
                    }
                }
                break;
            case R.id.iv_file:
                startActivity(PptChoiceActivity.class);
                break;
            case R.id.iv_back:
                if (socketService != null) {
                    socketService.writeData(new PPTSendBean(mFileId, false, true));
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 获取缩略图上下留空时的空数值
     */
    private int getEmptyHeight(int pictureWidth, int pictureHeight, int screenHeight, int screenWidth) {
        // Scales the picture to the box's horizontal size and returns what is left of the vertical
        // size, or 0 when the picture fills or overflows it; screenHeight is the horizontal size
        // here, as initPPT passes MyApp.getHeight() minus 60 dp.
        int imageViewHeight = (int) (((float) screenHeight) / pictureWidth * pictureHeight);
        if (imageViewHeight >= screenWidth) {
            return 0;
        } else {
            return screenWidth - imageViewHeight;
        }
    }

    /**
     * 获取缩略图左右留空时的空数值
     */
    private int getEmptyWidth(int pictureWidth, int pictureHeight, int screenHeight, int screenWidth) {
        // The reverse fit: the picture is scaled to screenWidth vertically, and the leftover of
        // screenHeight is returned, or 0 when it is filled.
        int imageViewWidth = (int) (((float) screenWidth) / pictureHeight * pictureWidth);
        if (imageViewWidth >= screenHeight) {
            return 0;
        } else {
            return screenHeight - imageViewWidth;
        }
    }

    private int getPCEmptyWidth(int pictureWidth, int pictureHeight) {
        // Fits against a fixed 1920 by 1080 target, dividing in float: 1080 / 768 * 1024 = 1440,
        // leaving a 480 px margin.
        int imageViewWidth = (int) (1080.0F / pictureHeight * pictureWidth);
        if (imageViewWidth >= 1920) {
            return 0;
        } else {
            return 1920 - imageViewWidth;
        }
    }

    /**
     * Handles the four local broadcasts registered in init, updating the pager, dialogs and pen
     * settings from the remote's replies.
     */
    class PPTBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ppt助手", intent.getAction() + intent.toString());
            if (Objects.equals(intent.getAction(), "PPT_PAGE_TURN_RESPONSE")) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                byte[] receiverMsg = intent.getByteArrayExtra("responseSubCmd");
                // The first and last bytes of the sub-command are dropped and the rest is read as
                // a 1-based page number, so a body of "7" gives index 6.
                byte[] data = Arrays.copyOfRange(receiverMsg, 1, receiverMsg.length - 1);
                if (pos != Integer.valueOf(new String(data)) - 1) {
                    if (null != pptPager) {
                        pos = Integer.valueOf(new String(data)) - 1;
                        // Clearing isPageSelecte before the move keeps onPageSelected from sending
                        // the page back to the remote.
                        isPageSelecte = false;
                        pptPager.setCurrentItem(pos);
                    }
                }
            } else if (Objects.equals(intent.getAction(), "PPT_STATUS_RESPONSE")) {
                // Status replies are acted on only when the deck was not requested through the
                // intent.
                if (!isLoadPPt) {
                    byte[] receiverMsg = intent.getByteArrayExtra("responseSubCmd");
                    // Item 0 is the deck id sent back in the thumbnail request and item 1 its
                    // current 1-based page, stored in pos so initPPT opens there.
                    List<String> pptResult = CommonUtils.extractMessage(new String(receiverMsg));
                    if (!TextUtils.isEmpty(pptResult.get(0))) {
                        // The dialog is built once and reused, so its click handler reads the
                        // pptResult captured from the first reply.
                        if (null == helperDialog) {
                            helperDialog = new PPTHelperDialog(mContext, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    helperDialog.dismiss();
                                    int port = startFileTransferThread();
                                    if (port != -1) {
                                        exitLoadingDialog.show();
                                        if (mTips != null) {
                                            mTips.setVisibility(View.GONE);
                                        }
                                        pos = Integer.valueOf(pptResult.get(1)) - 1;
                                        socketService.writeData(new PPTSendBean(pptResult.get(0), "All", CommonUtils.getWifiAddr() + ":" + port));
                                    } else {
                                        closeFileTransferThread();
                                        ToastUtil.showToast(getResources().getString(R.string.port_used));
                                    }
                                }
                            });
                        }
                        helperDialog.show();
                        if (mTips != null) {
                            mTips.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (Objects.equals(intent.getAction(), "PPTColor")) {
                Log.e("ppt助手 ", intent.getStringExtra("color") + " 灯光 " + intent.getStringExtra("light"));
                // The received colour updates the gesture view's pen and is also sent to the
                // remote as its pen colour.
                mGestureView.changeConfig(intent.getStringExtra("color"), "0");
                socketService.writeData(new PPTSendBean("Pen", intent.getStringExtra("color")));
            } else if (Objects.equals(intent.getAction(), "PPT_Thumbnail")) {
                // The transfer server is closed first, then the pager is rebuilt for the reported
                // deck.
                closeFileTransferThread();
                // A missing or unparsable pageNum leaves 1, so at least one page is built.
                int pageNum = 1;
                try {
                    pageNum = Integer.valueOf(intent.getStringExtra("pageNum"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                mFileId = intent.getStringExtra("fileId");
                boolean errorFlag = intent.getBooleanExtra("errorFlag", false);
                initPPT(pageNum, errorFlag);

                if (null != exitLoadingDialog) {
                    exitLoadingDialog.dismiss();
                }
                if (null != thumbnailLoadingDialog) {
                    thumbnailLoadingDialog.dismiss();
                }

                // With errorFlag set, pages whose files are missing show as "default", and a sync
                // error toast follows.
                if (errorFlag) {
                    ToastUtil.showToast(getResources().getString(R.string.sync_ppt_error));
                }
            }
        }
    }

}

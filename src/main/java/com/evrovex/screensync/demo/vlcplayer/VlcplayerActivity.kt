/*
 * Shows a live video stream full screen through VlcModel and turns touches and toolbar actions
 * over it into remote-control messages written to socketService. setContentView builds the player,
 * and VLC attach, detach and release run in order on one background HandlerThread. init sizes the
 * letterbox bars and the fallback video area, and feeds the connection heartbeat from received
 * video. setListener wires the toolbar modes (mouse, keyboard, doodle, eraser, light), and their
 * touches reach sendRemote. sendRemote maps view coordinates into a 1920x1080 space using curRect,
 * topEmptyPix and the MyApp scale factors, so the rect must be refreshed through updateScale
 * before coordinates are sent.
 */
package com.evrovex.screensync.demo.vlcplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import com.evrovex.screensync.ctrl.RTSPClient
import com.evrovex.screensync.ctrl.photoview.PhotoViewAttacher
import com.evrovex.screensync.demo.MyGestureListener
import com.evrovex.screensync.demo.R
import com.evrovex.screensync.demo.app.MyApp
import com.evrovex.screensync.demo.base.BaseActivity
import com.evrovex.screensync.demo.floatwindow.brush.GestureTrackViewNew
import com.evrovex.screensync.demo.floatwindow.brush.LightView
import com.evrovex.screensync.demo.floatwindow.brush.PaintSetPopupWindow
import com.evrovex.screensync.demo.socket.bean.HandWritingBean
import com.evrovex.screensync.demo.socket.bean.LightBean
import com.evrovex.screensync.demo.socket.bean.RemoteBean
import com.evrovex.screensync.demo.utils.CommonUtils
import com.evrovex.screensync.demo.utils.SharedPreUtils
import com.evrovex.screensync.demo.widget.ClickImageView
import com.evrovex.screensync.demo.widget.ClickImageViewNew
import com.evrovex.screensync.demo.widget.ExitScreenDialog
import com.evrovex.screensync.demo.widget.SimpleClickImageView
import com.evrovex.screensync.demo.widget.keyboard.KeyBoardView
import com.evrovex.screensync.demo.widget.keyboard.KhKeyboardView
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager

import org.videolan.libvlc.MediaPlayer

class VlcplayerActivity : BaseActivity() {
    /**
     * PhotoViewAttacher over surfaceV with a 1920x1080 content size. Its display rect is the
     * source of curRect. It is cleaned up and cleared in onDestroy.
     */
    var sAttacher: PhotoViewAttacher? = null
    /**
     * True while a button-1 "down" has been sent and no "up" yet. onLongPress, onFling and the
     * keyboard touch listener check it so that an open press is closed with exactly one "up".
     */
    var gesture: Boolean = true
    private var isRunning: Boolean = false
    /**
     * Height in pixels of the top letterbox bar, set by the runnable posted in init. It stays 0
     * when the bars are hidden. sendRemote subtracts it from y, and the drawing view receives it.
     */
    private var topEmptyPix: Int = 0
    /**
     * Latch for saveOriginRect, so only the first non-null rect is stored for the lifetime of this
     * activity.
     */
    private var firstGetRect: Boolean = false
    /**
     * Handles local "PPTColor" broadcasts by storing the new colour and pushing it, with the light
     * value, into the drawing view.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "PPTColor") {
                mColor = intent.getStringExtra("color")
                val light = intent.getStringExtra("light")
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).changeConfig(mColor, light)
            }
        }

    }
    /**
     * Hex colour string. init falls back to Integer.toHexString(Color.RED), which is "ffff0000",
     * when the saved preference is empty.
     */
    private var mColor: String = ""
    /**
     * Taken from the socket service in service(). While it is null, the video callback keeps
     * counting bytes but never feeds the pulse.
     */
    private var mManager: IConnectionManager? = null
    var url: String? = ""
    private var mVlcModel: VlcModel? = null

    /**
     * Last display rect read from sAttacher. It stays null until the first touch or toolbar click.
     * While null, sendRemote applies no origin offset and updateScale uses the screenDisplay
     * sizes.
     */
    private var curRect: RectF? = null
    /**
     * originRect points to the same RectF as curRect at capture time. The four edge floats copy
     * its values, so the exit dialog can write them back into that object later.
     */
    private var originRect: RectF? = null
    private var originLeft = 1f
    private var originTop = 1f
    private var originRight = 1f
    private var originBottom = 1f
    /**
     * Placeholder sizes, overwritten in init from the display's real metrics.
     */
    private var screenWidth: Int = 720
    private var screenHeight: Int = 1280
    /**
     * Size of the video area: the screen width minus 60dp, with a height derived at 16:9 and
     * capped at the screen height.
     */
    private var screenDisplayWidth: Int = 1920
    private var screenDisplayHeight = 1080

    /**
     * Handler on a background HandlerThread. VLC attach, detach and release calls are queued here,
     * so they run one after another in posting order.
     */
    private var mHandler: Handler? = null
    private var mGestureDetector: GestureDetector? = null
    /**
     * Prefix key held from the keyboard's top row. getKeyWord joins it with later keys using "+".
     */
    private var key = ""

    var mEventListener: MediaPlayer.EventListener = MediaPlayer.EventListener { event ->
        when (event!!.type) {
            MediaPlayer.Event.Playing, MediaPlayer.Event.Vout -> {
            }
            MediaPlayer.Event.Paused -> {
            }
            MediaPlayer.Event.Stopped -> {
            }
        }
    }
    /**
     * Ratio of the current rect width to the stored original width. It is saved multiplied by 1000
     * as an int under "strike_width_scale".
     */
    private var strokeWidthScale = 1f
    private var dialog: ExitScreenDialog? = null
    /**
     * Bytes received since the last heartbeat feed.
     */
    private var feedWatchDogCount = 0
    private var feedWatchDogSecondCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Sets the window to full screen and immersive before inflating the layout, then builds
     * VlcModel from the "url" extra and the surface view.
     */
    override fun setContentView(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val params = window.attributes
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏

        window.attributes = params
        setContentView(R.layout.activity_vlcplayer)
        url = intent.getStringExtra("url")
        // The Handler needs the looper of an already started thread, so start() must come first.
        val handlerThread = HandlerThread("")
        handlerThread.start()
        mHandler = Handler(handlerThread.looper)
        mVlcModel = VlcModel(url, findViewById(R.id.surface), mEventListener)
        // Below API 23 the status bar height is subtracted from the landscape display height the
        // model sizes its surfaces with.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mVlcModel!!.setLandscapeDisplayHeight(mVlcModel!!.getLandscapeDisplayHeight() - getStatusBarHeight(this))
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        mVlcModel!!.updateVideoSurfaces()
    }

    override fun onResume() {
        super.onResume()
        // Attaching is queued on the background thread rather than done here. It runs before any
        // detach or release posted later.
        mHandler!!.post { mVlcModel!!.attachViews() }
    }

    override fun onPause() {
        super.onPause()
        mHandler!!.post { mVlcModel!!.detachViews() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mVlcModel!!.updateVideoSurfaces()
    }

    /**
     * Posts to the UI thread, so it can be called from the video callback or other worker threads.
     */
    fun showToast(text: String?) {
        runOnUiThread { Toast.makeText(this@VlcplayerActivity, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Registers for colour broadcasts, measures the screen, then sizes the bars and the fallback
     * scale.
     */
    override fun init() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("PPTColor")
        CommonUtils.registerLocalBroadcastReceiver(this, mReceiver, intentFilter)
        mColor = SharedPreUtils.getInstance().getString("PlayerColor")
        if (mColor.length == 0) {
            mColor = Integer.toHexString(Color.RED)
        }
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        // Example: a 1920x1200 screen at density 2 gives 1920-120=1800 wide, and
        // 1800*1080/1920=1012 tall after integer division. That is under 1200, so each bar gets
        // (1200-1012)/2=94. On a 2340x1080 screen at density 3 the target height is 1215, so the
        // height is capped at 1080 and the bars are hidden.
        screenDisplayWidth = screenWidth - CommonUtils.dip2px(60f)
        val screenTargetDisplayHeight = screenDisplayWidth * 1080 / 1920
        screenDisplayHeight = if (screenTargetDisplayHeight < screenHeight) screenTargetDisplayHeight else screenHeight
        // Posted to surfaceV so the bar views' layout params are changed after the view is
        // attached.
        findViewById<View>(R.id.surfaceV).post(Runnable {

            if (screenTargetDisplayHeight < screenHeight) {
                val bottomParams = findViewById<View>(R.id.view_buttom).layoutParams
                bottomParams.height = (screenHeight - screenTargetDisplayHeight) / 2
                findViewById<View>(R.id.view_buttom).layoutParams = bottomParams


                val topParams = findViewById<View>(R.id.view_top).layoutParams
                topParams.height = (screenHeight - screenTargetDisplayHeight) / 2
                findViewById<View>(R.id.view_top).layoutParams = topParams

                topEmptyPix = topParams.height

            } else {
                findViewById<View>(R.id.view_buttom).visibility = View.GONE
                findViewById<View>(R.id.view_top).visibility = View.GONE

            }
        })
        // Creates the attacher only once, or again if the one it holds has lost its image view.
        if (sAttacher == null || sAttacher!!.imageView == null) {
            sAttacher = PhotoViewAttacher(findViewById(R.id.surfaceV), 1920, 1080)
        }
        // Feed the socket heartbeat every 200 KB of received video
        RTSPClient.setRTSPVideoListener(object : RTSPClient.RTSPVideoListener {
            override fun videoCallBack(bs: ByteArray, len: Int) {
                feedWatchDogCount += bs.size
                // Reaching the threshold resets the count to 0, so any overshoot past 204800 bytes
                // is dropped rather than carried over.
                if (mManager != null && feedWatchDogCount >= 200 * 1024) {
                    feedWatchDogCount = 0
                    mManager!!.pulseManager.feed()
                }
            }

        })
        setGestureListener()
        // At this point curRect is null, so scales come from the screen display size. Example:
        // 1800x1012 gives wScale 1920/1800≈1.067 and hScale 1080/1012≈1.067.
        updateScale()
    }

    /**
     * Returns null when no attacher exists. Otherwise it returns the attacher's current display
     * rect.
     */
    fun getCurrentDisplayRect(): RectF? {
        return if (sAttacher == null) null else sAttacher?.getDisplayRect()
    }

    /**
     * Saves the first captured rect's width and height as ints to preferences, and its edges to
     * fields. If curRect is null, nothing is stored and the latch stays open for the next call.
     */
    private fun saveOriginRect() {
        if (!firstGetRect) {
            curRect?.let {
                SharedPreUtils.getInstance().putInt("origin_rect_right_left", (it.right - it.left).toInt())
                SharedPreUtils.getInstance().putInt("origin_rect_bottom_top", (it.bottom - it.top).toInt())
                firstGetRect = true
                originRect = it
                originLeft = it.left
                originTop = it.top
                originRight = it.right
                originBottom = it.bottom
            }

        }
    }

    /**
     * Maps gestures on the keyboard view to remote button events: 1 for a press, drag or tap, and
     * 2 for a long press.
     */
    private fun setGestureListener() {
        mGestureDetector = GestureDetector(mContext, object : MyGestureListener(mContext) {
            // On the first touch, captures the display rect and publishes the scale, so the touch
            // is mapped against the image as it is currently shown. It then opens a button-1
            // press.
            override fun onDown(e: MotionEvent): Boolean {
                if (curRect == null) {
                    curRect = getCurrentDisplayRect()
                    MyApp.setRect(curRect)
                    updateScale()
                    saveOriginRect()
                }
                sendRemote(e.x, e.y, 1, "down")
                gesture = true


                return true
            }

            // Closes any open button-1 press, then sends a complete button-2 click at the same
            // point. It then clears gesture so no further "up" is sent for this touch.
            override fun onLongPress(e: MotionEvent) {


                if (gesture) {
                    sendRemote(e.x, e.y, 1, "up")
                }
                sendRemote(e.x, e.y, 2, "down")
                sendRemote(e.x, e.y, 2, "up")
                gesture = false


            }

            // Sends a full button-1 down/up pair at the tap point and clears gesture, the flag the
            // release paths test before sending "up".
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                sendRemote(e!!.x, e.y, 1, "down")
                sendRemote(e.x, e.y, 1, "up")
                gesture = false
                return true
            }


            // Sends only the current position of e2 as a button-1 "move". The distance arguments
            // are not used.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {

                sendRemote(e2!!.x, e2.y, 1, "move")


                return true
            }

            // Ends an open press at the fling's end point.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                if (gesture) {
                    sendRemote(e2!!.x, e2.y, 1, "up")
                    gesture = false
                }

                return true
            }
        })
    }

    /**
     * Picks up the connection manager that the video callback feeds.
     */
    override fun service() {
        socketService?.let {
            mManager = it.getManager()
        }
    }

    /**
     * Starts in mouse mode, with the keyboard view visible.
     */
    override fun setListener() {

        findViewById<ClickImageView>(R.id.iv_mouse).isCheck = true
        findViewById<KeyBoardView>(R.id.keybord).startMouse()
        findViewById<KeyBoardView>(R.id.keybord).visibility = View.VISIBLE
        // On confirming exit, writes the saved edges back into originRect, republishes it to MyApp
        // and rescales. It then sends the same LightBean that every mode switch sends when the
        // light view is hidden, and finishes.
        dialog = ExitScreenDialog(mContext, View.OnClickListener {
            originRect?.let {
                it.left = originLeft
                it.top = originTop
                it.right = originRight
                it.bottom = originBottom
                MyApp.setRect(originRect)
                updateScaleWithRect(originRect)
                saveOriginRect()
            }
            socketService.writeData(LightBean("3", "1", "0_0", "1"))
            finish()
        })

        // Forwards light-view drags and scales as LightBeans with "1" in the first field. Scales
        // send "0_0" where drags send h_v.
        findViewById<LightView>(R.id.light_view).setTouchListener(object : LightView.OnLightTouchListener{
            override fun onMove(h_v: String?, scare: String?) {
                socketService.writeData(LightBean("1", scare, h_v, "1"))
            }

            override fun onScale(scare: String?) {
                socketService.writeData(LightBean("1", scare, "0_0", "1"))
            }

        })

        findViewById<LightView>(R.id.light_view).setTouchListener(object : LightView.OnLightTouchListener{
            override fun onMove(h_v: String?, scare: String?) {
                socketService.writeData(LightBean("1", scare, h_v, "1"))
            }

            override fun onScale(scare: String?) {
                socketService.writeData(LightBean("1", scare, "0_0", "1"))
            }

        })


        // Each finished stroke is sent as a HandWritingBean with 6 in the second field, not the
        // width argument. Erasing sends a bean carrying only the id.
        findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setTouchPathListener(object : GestureTrackViewNew.OnTouchPathListener{
            override fun handWriting(points: String, width: Int, color: String, id: String) {
                socketService.writeData(HandWritingBean(id, 6, color, points, true))
            }

            override fun eraser(id: String) {
                socketService.writeData(HandWritingBean(id))
            }

        })

        // The play button and the back key both open the exit dialog rather than closing directly.
        findViewById<SimpleClickImageView>(R.id.iv_play).setOnClickListener {
            dialog!!.show()
        }
        // Refreshes the rect and scale, stores the stroke scale, then lets setCheck advance the
        // button state. Example: a current width of 2400 against a stored 1800 gives 1.333, saved
        // as 1333. If the key is absent, 1920 is used. State 0 hides drawing, 1 enters paint mode,
        // and 2 opens the paint settings popup.
        findViewById<ClickImageViewNew>(R.id.iv_doodle).setOnClickListener {
            curRect = getCurrentDisplayRect()
            MyApp.setRect(curRect)
            updateScale()
            saveOriginRect()
            strokeWidthScale = (curRect!!.right - curRect!!.left) / SharedPreUtils.getInstance().getInt("origin_rect_right_left", 1920).toFloat()
            SharedPreUtils.getInstance().putInt("strike_width_scale", (strokeWidthScale * 1000).toInt())
            findViewById<ClickImageViewNew>(R.id.iv_doodle).setCheck()
            if (findViewById<ClickImageViewNew>(R.id.iv_doodle).isDoodleCheck == 0) {
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE

            } else if (findViewById<ClickImageViewNew>(R.id.iv_doodle).isDoodleCheck == 1) {
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.VISIBLE
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).type = GestureTrackViewNew.PAINT
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setTopButtomEmptyPix(topEmptyPix)
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                setIsCheck(true,false,false,false,false)

            } else if (findViewById<ClickImageViewNew>(R.id.iv_doodle).isDoodleCheck == 2) {

                PaintSetPopupWindow(mContext, null).showPPTWindow(findViewById<ClickImageViewNew>(R.id.iv_doodle), false)
            }

        }
        // Same flow as doodle, but state 1 enters eraser mode. State 2 sends
        // HandWritingBean("All") and hands control back to the doodle button in paint mode.
        findViewById<ClickImageViewNew>(R.id.iv_eraser).setOnClickListener {
            curRect = getCurrentDisplayRect()
            MyApp.setRect(curRect)
            updateScale()
            saveOriginRect()
            findViewById<ClickImageViewNew>(R.id.iv_eraser).setCheck()
            if (findViewById<ClickImageViewNew>(R.id.iv_eraser).isDoodleCheck == 0) {
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
            } else if (findViewById<ClickImageViewNew>(R.id.iv_eraser).isDoodleCheck == 1) {
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.VISIBLE
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).type = GestureTrackViewNew.ERASER
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setTopButtomEmptyPix(topEmptyPix)
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                setIsCheck(false,true,false,false,false)

            } else if (findViewById<ClickImageViewNew>(R.id.iv_eraser).isDoodleCheck == 2) {
                socketService.writeData(HandWritingBean("All"))
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).type = GestureTrackViewNew.PAINT
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setTopButtomEmptyPix(topEmptyPix)
                findViewById<ClickImageViewNew>(R.id.iv_eraser).setCheckFalse()
                findViewById<ClickImageViewNew>(R.id.iv_doodle).setCheckTrue()

            }

        }
        // Toggles mouse mode. Turning it on starts the keyboard view with startMouse and hides the
        // drawing and light views.
        findViewById<ClickImageView>(R.id.iv_mouse).setOnClickListener {
            curRect = getCurrentDisplayRect()
            MyApp.setRect(curRect)
            updateScale()
            saveOriginRect()
            if (findViewById<ClickImageView>(R.id.iv_mouse).isCheck) {
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<ClickImageView>(R.id.iv_mouse).isCheck = false
            } else {
                findViewById<KeyBoardView>(R.id.keybord).startMouse()
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.VISIBLE
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                setIsCheck(false,false,true,false,false)

            }

        }
        // Toggles keyboard mode. It differs from mouse mode in calling start() instead of
        // startMouse().
        findViewById<ClickImageView>(R.id.iv_keyboard).setOnClickListener {
            curRect = getCurrentDisplayRect()
            MyApp.setRect(curRect)

            updateScale()

            saveOriginRect()
            if (findViewById<ClickImageView>(R.id.iv_keyboard).isCheck) {

                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<ClickImageView>(R.id.iv_keyboard).isCheck = false
            } else {
                findViewById<KeyBoardView>(R.id.keybord).start()
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.VISIBLE
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                setIsCheck(false,false,false,true,false)

            }


        }

        // Toggles the light view. Unlike the other modes, it does not refresh the rect or the
        // scale. Enabling it sends a LightBean with "1" first, and disabling it sends one with
        // "3".
        findViewById<ClickImageView>(R.id.iv_light).setOnClickListener {

            if (findViewById<ClickImageView>(R.id.iv_light).isCheck) {

                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                findViewById<ClickImageView>(R.id.iv_light).isCheck = false
            } else {
                findViewById<KeyBoardView>(R.id.keybord).start()
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.VISIBLE
                socketService.writeData(LightBean("1", "1", "0_0", "1"))
                setIsCheck(false,false,false,false,true)

            }

        }

        // Every touch on the keyboard view goes through the gesture detector, and the listener
        // returns the detector's result. An up or cancel first closes an open press, because the
        // detector offers no plain release callback after a scroll.
        findViewById<KeyBoardView>(R.id.keybord).setOnTouchListener(
                View.OnTouchListener { v, event ->
                    if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) && gesture) {
                        sendRemote(event.x, event.y, 1, "up")
                        gesture = false
                    }

                    mGestureDetector!!.onTouchEvent(event)
                })



        // A non-empty top-row key becomes the held prefix and is sent on its own. An empty one
        // clears the prefix and unchecks the keyboard button.
        findViewById<KeyBoardView>(R.id.keybord).setTopListener(object : KeyBoardView.OnKeyBoardListener{
            override fun onClick(s: String?) {
                key = s!!
                if (key.length > 0) {
                    getKeyWord("")
                } else {
                    findViewById<ClickImageView>(R.id.iv_keyboard).isCheck = false
                }
            }
        })
        // Bottom-row keys are sent combined with the held prefix, if there is one.
        findViewById<KeyBoardView>(R.id.keybord).setBottomListener(object : KeyBoardView.OnKeyBoardListener{
            override fun onClick(s: String?) {
                getKeyWord(s!!)
            }
        })

        // Example: s=650 with key "" sends "16+65" (650/10 by integer division). The same s with
        // key "16" sends "650", and s=120 sends "120".
        findViewById<KeyBoardView>(R.id.keybord).setSafeListener(object : KhKeyboardView.OnKeyBoardListener{
            override fun onClick(s: Int) {
                if (s>400&&key!="16") {
                    getKeyWord("16+"+s/10)
                }else{
                    getKeyWord(""+s)
                }
            }
        })
    }

    /**
     * Clears doodle and eraser when their flag is false but never sets them, because those buttons
     * manage their own state through setCheck. The other three buttons are set to exactly the
     * values passed in.
     */
    private fun setIsCheck(doodle: Boolean, eraser: Boolean, mouse: Boolean, keyboard: Boolean, light: Boolean) {
        if (!doodle) {
            findViewById<ClickImageViewNew>(R.id.iv_doodle).setCheckFalse()
        }
        if (!eraser) {
            findViewById<ClickImageViewNew>(R.id.iv_eraser).setCheckFalse()
        }
        findViewById<ClickImageView>(R.id.iv_mouse).isCheck=mouse
        findViewById<ClickImageView>(R.id.iv_keyboard).isCheck=keyboard
        findViewById<ClickImageView>(R.id.iv_light).isCheck=light


    }

    /**
     * Sends "Off" and stops the RTSP client before VLC is released. The release is queued behind
     * any attach or detach still pending on the background thread.
     */
    override fun onDestroy() {
        CommonUtils.unRegisterLocalBroadcastReceiver(this, mReceiver)
        socketService.writeData(RemoteBean("Off"))
        stopClient()
        mHandler!!.post { mVlcModel!!.release() }
        sAttacher?.cleanup()
        sAttacher = null
        super.onDestroy()
    }

    private fun stopClient() {
        isRunning = false


        RTSPClient.Stop()
    }

    override fun onBackPressed() {
        dialog!!.show()
    }

    /**
     * Same computation as updateScale, but for a given rect. A null rect falls back to the screen
     * display size.
     */
    private fun updateScaleWithRect(newRect: RectF?) {
        val wScale: Float
        val hScale: Float
        if (newRect != null) {
            wScale = getWCoefficient(newRect.right - newRect.left)
            hScale = getHCoefficient(newRect.bottom - newRect.top)
        } else {
            wScale = getWCoefficient(screenDisplayWidth.toFloat())
            hScale = getHCoefficient(screenDisplayHeight.toFloat())
        }
        MyApp.updatehScale(hScale)
        MyApp.updatewScale(wScale)
    }

    /**
     * Publishes the scale factors from curRect's width and height, or from the display area when
     * curRect is null. Example: a rect 2400 wide gives wScale 1920/2400=0.8.
     */
    private fun updateScale() {
        val wScale: Float
        val hScale: Float
        if (curRect != null) {
            wScale = getWCoefficient((curRect?.right!! - curRect?.left!!))
            hScale = getHCoefficient((curRect?.bottom!! - curRect?.top!!))
        } else {
            wScale = getWCoefficient(screenDisplayWidth.toFloat())
            hScale = getHCoefficient(screenDisplayHeight.toFloat())
        }
        MyApp.updatehScale(hScale)
        MyApp.updatewScale(wScale)
    }

    /**
     * Example: curRect left 60 and top 0, topEmptyPix 94, both scales ≈1.067, and a touch at
     * (960,500). The x becomes (960-60)*1.067≈960 and the y becomes (500-94)*1.067≈433, sent as
     * "960,433". Values are truncated toward zero, and touches in the bars can give negative
     * values.
     */
    private fun sendRemote(eventX: Float, eventY: Float, key: Int, status: String) {
        var eventX = eventX
        var eventY = eventY
        if (curRect != null) {
            eventX -= curRect!!.left
            eventY -= curRect!!.top
        }
        val position = String.format("%s,%s", (eventX * MyApp.getwScale()).toInt(), ((eventY-topEmptyPix) * MyApp.gethScale()).toInt())
        socketService.writeData(RemoteBean(key, status, position))
    }

    /**
     * Joins the held key and key2 with "+". For example, key "17" and key2 "65" give "17+65", and
     * an empty key sends key2 alone. It sends the result as a down and then an up at "0,0".
     */
    private fun getKeyWord(key2: String): String {
        val sb = StringBuilder()
        if (key.length > 0) {
            sb.append(key)
            if (key2.length > 0) {
                sb.append("+" + key2)
            }
        } else {
            sb.append(key2)
        }
        Log.d("getKeyWord", sb.toString())
        socketService.writeData(RemoteBean(sb.toString(), "down", "0,0"))
        socketService.writeData(RemoteBean(sb.toString(), "up", "0,0"))
        return sb.toString()
    }

    /**
     * Scales a displayed height onto 1080. A height of 0 gives Float infinity rather than an
     * exception.
     */
    private fun getHCoefficient(displayH: Float): Float {
        return 1080 / displayH
    }

    /**
     * Scales a displayed width onto 1920. For example, 1800 gives ≈1.067.
     */
    private fun getWCoefficient(displayW: Float): Float {
        return 1920 / displayW
    }

    companion object {
        /**
         * Reads the platform "status_bar_height" dimension. If the identifier is not found,
         * getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
         */
        fun getStatusBarHeight(context: Context): Int {
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return context.resources.getDimensionPixelSize(resourceId)
        }
    }


}

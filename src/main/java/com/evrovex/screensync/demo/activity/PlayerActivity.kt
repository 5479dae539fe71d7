/*
 * Plays a remote stream full screen and turns touches and toolbar actions into control messages
 * for the receiving display. init sizes the letterbox bars and the TextureView, starts RTSP
 * playback on a worker thread, and sends audio to an AAC decoder and video frames to VideoUtils.
 * Touches on the keyboard view pass through a GestureDetector into sendRemote. sendRemote maps
 * them into a 1920x1080 space using scales kept in MyApp and writes RemoteBean messages through
 * socketService. Each toolbar button except light re-reads the display rect before switching mode.
 * The first rect seen becomes the origin, which the exit dialog restores.
 */
package com.evrovex.screensync.demo.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.evrovex.screensync.Utils.AACDecoderUtil
import com.evrovex.screensync.ctrl.RTSPClient
import com.evrovex.screensync.ctrl.VideoUtils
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

class PlayerActivity : BaseActivity() {

    /**
     * Created in setListener; onBackPressed and the play button dereference it with !!, so they
     * rely on setListener having run first.
     */
    private var dialog: ExitScreenDialog? = null
    /**
     * True while a primary "down" still awaits its "up". Long press, double tap and fling clear
     * it, so the keyboard view's touch listener does not send a second "up" on ACTION_UP.
     */
    var gesture = true

    private var mGestureDetector: GestureDetector? = null// 定义手势检测器实例

    private var mManager: IConnectionManager? = null

    private var isRunning = false //是否正在连接
    /**
     * Display rect taken from VideoUtils.LocalShow. Until the first touch or toolbar click it
     * stays null, and then sendRemote applies no offset and the scales fall back to
     * screenDisplayWidth/Height.
     */
    private var curRect: RectF? = null
    private var originRect: RectF? = null
    /**
     * Once true, saveOriginRect does nothing, so only the first non-null rect is recorded as the
     * origin.
     */
    private var firstGetRect = false//第一次点击获得的rect，用来定义整个显示区域的靶场

    /**
     * Video bytes received since the connection's pulse manager was last fed.
     */
    private var feedWatchDogCount = 0
    private var feedWatchDogSecondCount = 0

    /**
     * Height in pixels of the top letterbox bar, set after layout; sendRemote subtracts it from
     * every y.
     */
    private var topEmptyPix = 0

    /**
     * Placeholders until init reads the real display metrics.
     */
    private var screenWidth = 720
    private var screenHeight = 1280

    /**
     * Area the video fills: the screen width minus 60dp, with the height kept at 1080/1920 of that
     * width or capped at the screen height.
     */
    private var screenDisplayWidth = 1920
    private var screenDisplayHeight = 1080

    /**
     * Kept as plain floats so the exit handler can write the first rect's edges back into
     * originRect whatever that object holds by then.
     */
    private var originLeft = 1f
    private var originTop = 1f
    private var originRight = 1f
    private var originBottom = 1f

    /**
     * requestWindowFeature must run before any content is set, so the layout is inflated last,
     * after the fullscreen and immersive navigation flags.
     */
    override fun setContentView(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val params = window.attributes
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        window.attributes = params
        setContentView(R.layout.activity_player)

    }

    override fun init() {
        val filter = IntentFilter()
        filter.addAction("PPTColor")
        CommonUtils.registerLocalBroadcastReceiver(this, mReceiver, filter)

        // With no saved colour, this falls back to the hex string of Color.RED.
        mColor = SharedPreUtils.getInstance().getString("PlayerColor")
        if (mColor.isEmpty())
            mColor = java.lang.Integer.toHexString(Color.RED)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(dm)
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
        // Example: a 1920x1200 screen at density 2 loses 120px, giving 1800; the target height is
        // 1800*1080/1920 = 1012 in integer division. That is below 1200, so the display height is
        // 1012.
        screenDisplayWidth = screenWidth - CommonUtils.dip2px(60f)

        var screenTargetDisplayHeight = screenDisplayWidth * 1080 / 1920
        if (screenTargetDisplayHeight < screenHeight)
            screenDisplayHeight = screenTargetDisplayHeight
        else
            screenDisplayHeight = screenHeight

        // Posted so it runs after layout and the bar views have layout params. Example from above:
        // each bar gets (1200-1012)/2 = 94px, and topEmptyPix becomes 94.
        findViewById<TextureView>(R.id.surface_view).post {
            if (screenTargetDisplayHeight < screenHeight) {
                val bottomView = findViewById<View>(R.id.view_buttom)
                val bottomParams = bottomView.layoutParams
                bottomParams.height = (screenHeight - screenTargetDisplayHeight) / 2
                findViewById<View>(R.id.view_buttom).layoutParams = bottomParams
                val topView = findViewById<View>(R.id.view_top)
                val topParams = topView.layoutParams
                topParams.height = (screenHeight - screenTargetDisplayHeight) / 2
                findViewById<View>(R.id.view_top).layoutParams = topParams
                topEmptyPix = topParams.height
            } else {
                findViewById<View>(R.id.view_buttom).visibility = View.GONE
                findViewById<View>(R.id.view_top).visibility = View.GONE
            }
        }

        // At 1920 or more pixels wide the video is shown at its native 1920x1080; narrower screens
        // use the computed display size.
        if (screenDisplayWidth >= 1920)
            VideoUtils.LocalShow.addView(
                    findViewById<TextureView>(R.id.surface_view),
                    1920,
                    1080,
                    screenWidth,
                    screenHeight)
        else
            VideoUtils.LocalShow.addView(
                    findViewById<TextureView>(R.id.surface_view),
                    screenDisplayWidth,
                    screenDisplayHeight,
                    screenWidth,
                    screenHeight)

        // Play runs on its own thread so the UI thread is not held by the RTSP session.
        Thread(Runnable {
            isRunning = true
            RTSPClient.Play(intent.getStringExtra("url"))
        }).start()

        val decoder = AACDecoderUtil()
        decoder.start()

        RTSPClient.setRTSPVoiceListener(object : RTSPClient.RTSPVioceListener {
            override fun voiceCallBack(bytes: ByteArray, size: Int) {
                decoder.decode(bytes, size)
            }
        })
        // Each video buffer is decoded, and its array size is added to the counter. Once 200*1024
        // = 204800 bytes pass, feed() is called on the pulse manager and the count restarts.
        // Nothing is fed until service() supplies mManager.
        RTSPClient.setRTSPVideoListener(object : RTSPClient.RTSPVideoListener {
            override fun videoCallBack(xpsBuffer: ByteArray, xpsLength: Int) {
                VideoUtils.decodeFrame(xpsBuffer)
                feedWatchDogCount += xpsBuffer.size
                if (mManager != null && feedWatchDogCount >= 200 * 1024) {
                    feedWatchDogCount = 0
                    mManager!!.pulseManager.feed()
                }
            }
        })

        setGestureListener()

        // curRect is still null here, so the scales come from the display size, e.g. 1920/1800 ≈
        // 1.067 wide.
        updateScale()
    }

    /**
     * Writes the first rect's width and height to preferences. The doodle button later divides the
     * current width by the stored width to scale strokes.
     */
    private fun saveOriginRect() {
        if (!firstGetRect && curRect != null) {
            SharedPreUtils.getInstance().putInt("origin_rect_right_left",
                    (curRect!!.right - curRect!!.left).toInt())
            SharedPreUtils.getInstance().putInt("origin_rect_bottom_top",
                    (curRect!!.bottom - curRect!!.top).toInt())
            firstGetRect = true

            originRect = curRect
            originLeft = curRect!!.left
            originTop = curRect!!.top
            originRight = curRect!!.right
            originBottom = curRect!!.bottom
        }
    }

    /**
     * The mapping is: touch down sends button 1 "down"; long press releases 1 if pending and
     * clicks button 2; double tap sends an extra down/up of 1; scroll sends "move"; fling sends
     * the "up".
     */
    private fun setGestureListener() {

        // 创建手势检测器
        mGestureDetector = GestureDetector(mContext,
                object : MyGestureListener(mContext) {

                    override fun onDown(e: MotionEvent): Boolean {
                        // The first touch on the video captures the display rect, so later touches
                        // are offset and scaled against it.
                        if (curRect == null) {
                            curRect = VideoUtils.LocalShow.getCurrentDisplayRect()
                            MyApp.setRect(curRect)
                            updateScale()
                            saveOriginRect()
                        }

                        sendRemote(e.x, e.y, 1, "down")
                        gesture = true
                        return true
                    }

                    // gesture is cleared so the ACTION_UP that ends the long press does not send
                    // another button 1 "up".
                    override fun onLongPress(e: MotionEvent) {
                        if (gesture)
                            sendRemote(e.x, e.y, 1, "up")
                        sendRemote(e.x, e.y, 2, "down")
                        sendRemote(e.x, e.y, 2, "up")
                        gesture = false
                    }

                    override fun onDoubleTap(e: MotionEvent?): Boolean {
                        sendRemote(e!!.x, e.y, 1, "down")
                        sendRemote(e.x, e.y, 1, "up")
                        gesture = false
                        return true
                    }

                    // Only the current position e2 is sent; the scroll distances are ignored.
                    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                        sendRemote(e2!!.x, e2.y, 1, "move")
                        return true
                    }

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
     * Until this runs, mManager stays null and the video callback never feeds the pulse.
     */
    override fun service() {
        if (socketService != null)
            mManager = socketService.manager
    }

    /**
     * The activity opens in mouse mode, with the mouse button checked and the keyboard view
     * showing the mouse surface.
     */
    override fun setListener() {
        findViewById<ClickImageView>(R.id.iv_mouse).setCheck(true)
        findViewById<KeyBoardView>(R.id.keybord).startMouse()
        findViewById<KeyBoardView>(R.id.keybord).setVisibility(View.VISIBLE)

        dialog = ExitScreenDialog(mContext, View.OnClickListener {
            // originRect is set only after firstGetRect turns true, so the saveOriginRect call
            // below does nothing. The restore and updateScaleWithRect put the origin scales back
            // into MyApp before the activity closes.
            if (originRect != null) {
                originRect!!.left = originLeft
                originRect!!.top = originTop
                originRect!!.right = originRight
                originRect!!.bottom = originBottom
                MyApp.setRect(originRect)
                updateScaleWithRect(originRect)
                saveOriginRect()
            }
            // The same LightBean("3", …) sent whenever another mode replaces the light view is
            // sent here before finishing.
            socketService.writeData(LightBean("3", "1", "0_0", "1"))
            finish()
        })

        // Light view moves send the offset string and the scale; scale-only changes send "0_0" as
        // the offset. All of these use "1" as the first field.
        findViewById<LightView>(R.id.light_view).setTouchListener(object : LightView.OnLightTouchListener {
            override fun onMove(h_v: String?, scare: String?) {
                socketService.writeData(LightBean("1", scare, h_v, "1"))
            }

            override fun onScale(scare: String?) {
                socketService.writeData(LightBean("1", scare, "0_0", "1"))
            }
        })

        findViewById<LightView>(R.id.light_view).setTouchListener(object : LightView.OnLightTouchListener {
            override fun onMove(h_v: String?, scare: String?) {
                socketService.writeData(LightBean("1", scare, h_v, "1"))
            }

            override fun onScale(scare: String?) {
                socketService.writeData(LightBean("1", scare, "0_0", "1"))
            }
        })

        // Each stroke is forwarded with the given id, colour and points and a width of 6; eraser
        // events send only the id.
        findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setTouchPathListener(object : GestureTrackViewNew.OnTouchPathListener {
            override fun handWriting(points: String, width: Int, color: String, id: String) {
                socketService.writeData(HandWritingBean(id, 6, color, points, true))
            }

            override fun eraser(id: String) {
                socketService.writeData(HandWritingBean(id))
            }
        })

        findViewById<SimpleClickImageView>(R.id.iv_play).setOnClickListener { dialog!!.show() }
        findViewById<ClickImageViewNew>(R.id.iv_doodle).setOnClickListener {
            // Every mode button except light refreshes the rect, the scales and the origin before
            // acting, so coordinates follow the current video size.
            curRect = VideoUtils.LocalShow.getCurrentDisplayRect()
            MyApp.setRect(curRect)
            updateScale()
            saveOriginRect()

            // Example: current width 1440 over stored origin 1920 gives 0.75, saved as 750.
            // Without a stored value, 1920 is the divisor.
            strokeWidthScale = (curRect!!.right - curRect!!.left) / SharedPreUtils.getInstance().getInt("origin_rect_right_left", 1920).toFloat()
            SharedPreUtils.getInstance().putInt("strike_width_scale", (strokeWidthScale * 1000).toInt())

            // After setCheck, isDoodleCheck selects the action: 0 hides the drawing layer; 1
            // enters paint mode and hides the keyboard and light views; 2 opens the paint settings
            // popup.
            findViewById<ClickImageViewNew>(R.id.iv_doodle).setCheck()
            if (findViewById<ClickImageViewNew>(R.id.iv_doodle).isDoodleCheck == 0) {
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
            } else if (findViewById<ClickImageViewNew>(R.id.iv_doodle).isDoodleCheck == 1) {
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.VISIBLE
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setType(GestureTrackViewNew.PAINT)
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setTopButtomEmptyPix(topEmptyPix)
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                setIsCheck(true, false, false, false, false)
            } else if (findViewById<ClickImageViewNew>(R.id.iv_doodle).isDoodleCheck == 2) {
                PaintSetPopupWindow(mContext, null).showPPTWindow(findViewById<ClickImageViewNew>(R.id.iv_doodle), false)
            }
        }

        // The eraser uses the same state values, but state 2 sends HandWritingBean("All") to the
        // receiver. It then puts the drawing layer back into paint mode with the doodle button
        // checked.
        findViewById<ClickImageViewNew>(R.id.iv_eraser).setOnClickListener {
            curRect = VideoUtils.LocalShow.getCurrentDisplayRect()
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
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setType(GestureTrackViewNew.ERASER)
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setTopButtomEmptyPix(topEmptyPix)
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                setIsCheck(false, true, false, false, false)
            } else if (findViewById<ClickImageViewNew>(R.id.iv_eraser).isDoodleCheck == 2) {
                socketService.writeData(HandWritingBean("All"))
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setType(GestureTrackViewNew.PAINT)
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).setTopButtomEmptyPix(topEmptyPix)
                findViewById<ClickImageViewNew>(R.id.iv_eraser).setCheckFalse()
                findViewById<ClickImageViewNew>(R.id.iv_doodle).setCheckTrue()
            }
        }

        // Toggles the mouse surface. Turning it on hides the drawing and light layers and leaves
        // only the mouse button checked.
        findViewById<ClickImageView>(R.id.iv_mouse).setOnClickListener {
            curRect = VideoUtils.LocalShow.getCurrentDisplayRect()
            MyApp.setRect(curRect)
            updateScale()
            saveOriginRect()

            if (findViewById<ClickImageView>(R.id.iv_mouse).isCheck()) {
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<ClickImageView>(R.id.iv_mouse).setCheck(false)
            } else {
                findViewById<KeyBoardView>(R.id.keybord).startMouse()
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.VISIBLE
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                setIsCheck(false, false, true, false, false)
            }
        }

        // Like the mouse button, but start() is used in place of startMouse().
        findViewById<ClickImageView>(R.id.iv_keyboard).setOnClickListener {
            curRect = VideoUtils.LocalShow.getCurrentDisplayRect()
            MyApp.setRect(curRect)
            updateScale()
            saveOriginRect()

            if (findViewById<ClickImageView>(R.id.iv_keyboard).isCheck()) {
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<ClickImageView>(R.id.iv_keyboard).setCheck(false)
            } else {
                findViewById<KeyBoardView>(R.id.keybord).start()
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.VISIBLE
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                setIsCheck(false, false, false, true, false)
            }
        }

        // Unlike the other mode buttons, this one does not refresh the rect. Turning it on sends
        // LightBean with "1" first; turning it off sends the "3" variant.
        findViewById<ClickImageView>(R.id.iv_light).setOnClickListener {
            if (findViewById<ClickImageView>(R.id.iv_light).isCheck()) {
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.GONE
                socketService.writeData(LightBean("3", "1", "0_0", "1"))
                findViewById<ClickImageView>(R.id.iv_light).setCheck(false)
            } else {
                findViewById<KeyBoardView>(R.id.keybord).start()
                findViewById<KeyBoardView>(R.id.keybord).visibility = View.GONE
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).visibility = View.GONE
                findViewById<LightView>(R.id.light_view).visibility = View.VISIBLE
                socketService.writeData(LightBean("1", "1", "0_0", "1"))
                setIsCheck(false, false, false, false, true)
            }
        }

        // ACTION_UP and ACTION_CANCEL send "up" only if no gesture callback has already released
        // button 1. The event then goes to the detector, whose result is returned as consumed or
        // not.
        findViewById<KeyBoardView>(R.id.keybord).setOnTouchListener { _, event ->
            if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) && gesture) {
                sendRemote(event.x, event.y, 1, "up")
            }
            mGestureDetector!!.onTouchEvent(event)
        }

        // The top row sets the modifier held in key. A non-empty value is sent alone at once; an
        // empty one unchecks the keyboard button.
        findViewById<KeyBoardView>(R.id.keybord).setTopListener(object : KeyBoardView.OnKeyBoardListener {
            override fun onClick(s: String) {
                key = s
                if (key.isNotEmpty())
                    getKeyWord("")
                else
                    findViewById<ClickImageView>(R.id.iv_keyboard).setCheck(false)
            }
        })

        // Bottom-row keys are sent combined with any modifier from the top row.
        findViewById<KeyBoardView>(R.id.keybord).setBottomListener(object : KeyBoardView.OnKeyBoardListener {
            override fun onClick(key: String) {
                getKeyWord(key)
            }
        })

        // Codes above 400 are sent as "16+" plus the code divided by 10 unless key is already
        // "16"; for example, 653 becomes "16+65". All other codes are sent as their decimal text.
        findViewById<KeyBoardView>(R.id.keybord).setSafeListener(object : KhKeyboardView.OnKeyBoardListener {
            override fun onClick(c: Int) {
                if (c > 400 && key != "16")
                    getKeyWord("16+" + c / 10)
                else
                    getKeyWord("" + c)
            }
        })
    }

    /**
     * Only clears the doodle and eraser buttons; the caller has already set them through their own
     * setCheck. The three other buttons are set to the given values.
     */
    private fun setIsCheck(doodle: Boolean, eraser: Boolean, mouse: Boolean, keyboard: Boolean, light: Boolean) {
        if (!doodle)
            findViewById<ClickImageViewNew>(R.id.iv_doodle).setCheckFalse()
        if (!eraser)
            findViewById<ClickImageViewNew>(R.id.iv_eraser).setCheckFalse()
        findViewById<ClickImageView>(R.id.iv_mouse).setCheck(mouse)
        findViewById<ClickImageView>(R.id.iv_keyboard).setCheck(keyboard)
        findViewById<ClickImageView>(R.id.iv_light).setCheck(light)
    }

    /**
     * The receiver is unregistered and RemoteBean("Off") is sent before RTSP stops and the video
     * view is removed, and super.onDestroy runs last.
     */
    override fun onDestroy() {
        CommonUtils.unRegisterLocalBroadcastReceiver(mContext, mReceiver)
        socketService.writeData(RemoteBean("Off"))
        stopClient()
        VideoUtils.LocalShow.removeView()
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
     * Same as updateScale but for a given rect, so the exit handler can apply the origin rect
     * without touching curRect.
     */
    private fun updateScaleWithRect(newRect: RectF?) {
        var wScale = 1f
        var hScale = 1f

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
     * Example: a 1440x810 rect gives 1920/1440 and 1080/810, both ≈ 1.333, stored in MyApp for
     * sendRemote.
     */
    private fun updateScale() {
        var wScale = 1f
        var hScale = 1f
        if (curRect != null) {
            wScale = getWCoefficient(curRect!!.right - curRect!!.left)
            hScale = getHCoefficient(curRect!!.bottom - curRect!!.top)
        } else {
            wScale = getWCoefficient(screenDisplayWidth.toFloat())
            hScale = getHCoefficient(screenDisplayHeight.toFloat())
        }

        MyApp.updatehScale(hScale)
        MyApp.updatewScale(wScale)
    }


    /**
     * A "PPTColor" broadcast replaces the colour and passes it, with the light extra, to the
     * drawing layer.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "PPTColor") {
                mColor = intent.getStringExtra("color")
                val light = intent.getStringExtra("light")
                findViewById<GestureTrackViewNew>(R.id.gesture_track_view).changeConfig(mColor, light)
            }
        }
    }

    private var mColor: String = ""
    private var strokeWidthScale: Float = 1.toFloat()

    /**
     * Example: curRect (60,0,1860,1012), topEmptyPix 94, scales 1920/1800 and 1080/1012, touch at
     * (960,600). That gives x = 900*1.0667 = 960 and y = 506*1.0672 = 540, sent as "960,540".
     */
    private fun sendRemote(eventX: Float, eventY: Float, key: Int, status: String) {
        var eventX = eventX
        var eventY = eventY

        if (curRect != null) {
            eventX -= curRect!!.left
            eventY -= curRect!!.top
        }

        val x = (eventX * MyApp.getwScale()).toInt()
        val y = ((eventY - topEmptyPix) * MyApp.gethScale()).toInt()
        val position = String.format("%s,%s", x, y)
        socketService.writeData(RemoteBean(key, status, position))

    }

    /**
     * Modifier prefix from the keyboard's top row; it is combined by getKeyWord and tested by the
     * safe listener.
     */
    private var key = ""

    /**
     * Example: key "17" with _key "65" sends "17+65"; an empty key sends just "65". Each call
     * sends a "down" then an "up" at "0,0" and returns the combined string.
     */
    private fun getKeyWord(_key: String): String {
        val key_builder = StringBuilder()
        if (key.isNotEmpty()) {
            key_builder.append(key)
            if (_key.isNotEmpty())
                key_builder.append("+$_key")
        } else
            key_builder.append(_key)

        Log.d("getKeyWord", key_builder.toString())
        socketService.writeData(RemoteBean(key_builder.toString(), "down", "0,0"))
        socketService.writeData(RemoteBean(key_builder.toString(), "up", "0,0"))
        return key_builder.toString()
    }

    /**
     * Maps a displayed height to the 1080-pixel target; for example, 1012 gives ≈ 1.067. A zero
     * height would give infinity.
     */
    private fun getHCoefficient(displayH: Float): Float {
        return 1080 / displayH
    }

    /**
     * Maps a displayed width to the 1920-pixel target; for example, 1800 gives ≈ 1.067.
     */
    private fun getWCoefficient(displayW: Float): Float {
        return 1920 / displayW
    }
}

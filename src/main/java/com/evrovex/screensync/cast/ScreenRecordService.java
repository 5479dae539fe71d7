/*
 * Captures the device screen through a media projection and sends each frame to a stream server
 * thread. An intent handled in onStartCommand starts the server and the capture session, and an
 * intent with the action nativeStop tears them down. Each RGBA frame is copied in an ImageReader
 * listener and passed over a blocking transfer queue to the soft encode thread. That thread's
 * callback forwards each encoded frame, with a seconds and microseconds timestamp, to the server.
 * A configuration change broadcast swaps the capture width and height, pausing the encode thread
 * while the reader and virtual display are rebuilt.
 */
package com.evrovex.screensync.cast;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.evrovex.screensync.StreamerLibrary;
import com.evrovex.screensync.cast.enc.MediaEncoder;
import com.evrovex.screensync.cast.enc.MediaScreenEncoder;
import com.serenegiant.utils.BuildCheck;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedTransferQueue;

public class ScreenRecordService extends Service implements MediaEncoder.EncoderListener, H264SoftEncodeThread.H264SoftEncoderListener {
	/**
	 * Key of the int extra that goes with the projection permission data to getMediaProjection; a
	 * missing extra reads as 0.
	 */
	public static final String EXTRA_RESULT_CODE = "resultCode";

	/**
	 * Static lock held while creating and while stopping mMediaEncoder, so startScreenRecord and
	 * stopScreenRecord cannot interleave.
	 */
	private static final Object sSync = new Object();
	private MediaEncoder mMediaEncoder;
	private MediaProjectionManager mMediaProjectionManager;

	/**
	 * One stateless listener shared by every MediaScreenEncoder; both callbacks do nothing.
	 */
	private static final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
		@Override
		public void onPrepared(final MediaEncoder encoder) {
		}


		@Override
		public void onStopped(final MediaEncoder encoder) {
		}
	};

	private MediaProjection projection;
	private ImageReader imageReader;
	private VirtualDisplay display;
	/**
	 * True while the capture runs with the start intent's width and height swapped; each new
	 * session resets it to false.
	 */
	private boolean displayResizeFlag;
	private int width;
	private int height;
	/**
	 * dpi comes from the real display metrics on each start command and is used to create the
	 * virtual display; densityDpi is read once in onCreate and is used when the display is
	 * resized.
	 */
	private int dpi;
	private int densityDpi;
	private int frameRate;
	private int rtspPort;
	private String ipaddress;
	private static final boolean DEBUG = false;
	private static final String TAG = "ScreenRecorderService";
	private StreamServerThread streamServer;
	private long sampleIndex = 0;
	/**
	 * These arrays are reused for every frame. The copy goes into the array whose length equals
	 * the plane buffer's capacity, so a frame is kept only when the capacity matches one of these
	 * two lengths exactly.
	 */
	private byte[] bytesFromByteBuffer_720_1280 = new byte[3932160];
	private byte[] bytesFromByteBuffer_1280_720 = new byte[3686400];

	private H264SoftEncodeThread h264SoftEncodeThread;
	/**
	 * Hand-off between the reader callback and the encode thread; transfer blocks the callback
	 * until the thread takes the item.
	 */
	private LinkedTransferQueue<ImageReaderBuffer> imageReaderBufferQueue;

	/**
	 * Set once a soft encode session exists, so nativeStop knows there is a projection, display,
	 * reader and thread to release.
	 */
	private boolean softEncodeFlag = false;

	public ScreenRecordService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// resolve the screen rotation
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// Registered for the whole service lifetime and removed again in onDestroy.
		registerReceiver(screenChangedReceiverSoft, filter);

		densityDpi = getResources().getDisplayMetrics().densityDpi;
		// The projection manager is fetched only from Lollipop on, and startScreenRecord relies on
		// it being set.
		if (BuildCheck.isLollipop()) {
			mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenChangedReceiverSoft);
	}


	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent keeps the previous settings and neither starts nor stops anything below.
		// Missing extras default to 20 fps, port 8554 and a 720 by 1280 capture.
		if (intent != null) {
			final Notification notification = intent.getParcelableExtra("notification");
			if (notification != null) startForeground(1, notification);
			frameRate = intent.getIntExtra("frameRate", 20);
			rtspPort = intent.getIntExtra("rtspPort", 8554);
			ipaddress = intent.getStringExtra("ipaddress");
			width = intent.getIntExtra("width", 720);
			height = intent.getIntExtra("height", 1280);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay()
				.getRealMetrics(metrics);

		dpi = metrics.densityDpi;

		if (intent != null) {
			// With a MediaEncoder, the server is exited before the encoder stops. Otherwise the
			// soft session is torn down in order: projection and display first, then the server,
			// then the reader and the encode thread.
			if ((intent.getAction() != null) && intent.getAction().equals("nativeStop")) {
				if (mMediaEncoder != null) {
					if (streamServer != null) streamServer.exit();
					streamServer = null;
					stopScreenRecord();
				} else {
					if(softEncodeFlag) {
						projection.stop();
						display.release();
					}
					if (streamServer != null) streamServer.exit();
					streamServer = null;
					if(softEncodeFlag) {
						imageReader.close();
						h264SoftEncodeThread.exit();
					}
				}
				// The service stops itself and broadcasts state 1; a started session broadcasts
				// state 0 instead.
				stopService(new Intent(this, ScreenRecordService.class));
				notifyStatusChange(1);
			} else {
				// The server is initialised and started before capture begins, so encoded frames
				// have somewhere to go. If init fails, the session is skipped and no state
				// broadcast is sent.
				try {
					streamServer = new StreamServerThread();
					if (streamServer.init(ipaddress, rtspPort, false)) {
						streamServer.start();
						createSoftH264RecordSession(intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra("data"));
						notifyStatusChange(0);
					} else {
						Log.e("ScreenRecordService", "create transport error!");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ScreenRecordService", "create transport Exception!");
				}
			}
		}

		// Sticky, so the system may restart the service after it is killed, in which case it
		// delivers a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app see the state change.
	 */
	private void notifyStatusChange(int event) {
		Intent intent = new Intent("com.intent.action.screencast");
		intent.putExtra("state", event);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * When the configuration changes (screen rotation), sets the capture size to
	 * the real orientation, portrait or landscape.
	 */
	private BroadcastReceiver screenChangedReceiverSoft = new BroadcastReceiver() {
		public void onReceive(final Context context, Intent intent) {
			Log.d(TAG, "Screen Rotation");
			if (display == null || imageReader == null) {
				Log.e(TAG, " onReceive() display == null or imageReader == null");
				return;
			}
			// The flag says the capture runs with swapped dimensions (height, width). It changes only
			// when the real orientation calls for the other size; a change such as locale, font
			// scale or keyboard, or a rotation to the size already captured, leaves it.
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// With width 720 and height 1280, width < height is true. In portrait, landscape is
			// false, the expected flag is false and nothing happens. Turning to landscape expects
			// true, so the capture becomes 1280 by 720 and the flag is set; turning back restores
			// 720 by 1280.
			if (displayResizeFlag == (landscape == (width < height))) return;
			if (!displayResizeFlag) {
				resizeCapture(height, width);
				displayResizeFlag = true;
			} else {
				resizeCapture(width, height);
				displayResizeFlag = false;
			}
		}
	};


	/**
	 * Rebuilds the capture at the given size while the encode thread is paused. The old reader is
	 * detached and closed, queued frames are dropped and a new reader is made. The virtual display
	 * is then resized and pointed at the new surface, and a new listener is attached before the
	 * thread resumes. With no encode thread, nothing is changed.
	 */
	protected void resizeCapture(final int width, final int height) {
		if(h264SoftEncodeThread != null) {
			h264SoftEncodeThread.threadPause();
		} else {
			Log.e(TAG, "h264SoftEncodeThread == null can not do rotate screen");
			return;
		}

		// drop the previous listener before replacing the reader
		if(imageReader != null) {
			imageReader.setOnImageAvailableListener(null, null);
			imageReader.close();
		} else {
			Log.e(TAG, "imageReader == null can not do rotate screen");
		}


		// Frames of the old size still waiting are discarded, so they are not handed to the
		// encoder after the resume.
		if(imageReaderBufferQueue != null) {
			while (imageReaderBufferQueue.size() > 0) {
				imageReaderBufferQueue.poll();
			}
		}


		imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);

		if(imageReaderBufferQueue == null) {
			Log.e(TAG, "imageReaderBufferQueue == null we try new again");
			imageReaderBufferQueue = new LinkedTransferQueue<>();
		}

		// True for a landscape-shaped size such as 1280 by 720. It is passed to the native library
		// and decides which buffer capacity the listener checks first.
		final boolean screenDirection = (width >= height) ? true : false;
		Log.d(TAG, "screenDirection: " + screenDirection);
		StreamerLibrary.setScreenFlag(screenDirection);

		if(imageReader == null || display == null) {
			Log.e(TAG, "imageReader != null && display != null ");
			return;
		}

		display.resize(width, height, densityDpi);
		display.setSurface(imageReader.getSurface());

		imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			public void onImageAvailable(ImageReader imageReader) {
				Image image = null;
				ImageReaderBuffer imageReaderBuffer = null;
				try {
					image = imageReader.acquireLatestImage();

					if (image != null && h264SoftEncodeThread != null) {
						// Counts only frames that arrive while the encode thread exists;
						// createSoftH264RecordSession restarts the count at 0.
						sampleIndex++;

						final Image.Plane[] planes = image.getPlanes();
						// Only plane 0 is read, because RGBA_8888 has a single plane; its row and
						// pixel strides are passed along with the copied bytes.
						final ByteBuffer buffer = planes[0].getBuffer();
						long currentTimeMs = System.currentTimeMillis();

						if (screenDirection) {
							if (buffer.capacity() == 3686400) {
								buffer.get(bytesFromByteBuffer_1280_720);
								imageReaderBuffer = new ImageReaderBuffer(currentTimeMs, sampleIndex, bytesFromByteBuffer_1280_720, image.getWidth(),
										image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
							} else if (buffer.capacity() == 3932160) {
								buffer.get(bytesFromByteBuffer_720_1280);
								imageReaderBuffer = new ImageReaderBuffer(currentTimeMs, sampleIndex, bytesFromByteBuffer_720_1280, image.getWidth(),
										image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
							} else {
								 Log.e(TAG, " screen change error, bytebuffer capacity error, screenDirection: " + screenDirection);
							}
						} else {
							if (buffer.capacity() == 3932160) {
								buffer.get(bytesFromByteBuffer_720_1280);
								imageReaderBuffer = new ImageReaderBuffer(currentTimeMs, sampleIndex, bytesFromByteBuffer_720_1280, image.getWidth(),
										image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
							} else if (buffer.capacity() == 3686400) {
								buffer.get(bytesFromByteBuffer_1280_720);
								imageReaderBuffer = new ImageReaderBuffer(currentTimeMs, sampleIndex, bytesFromByteBuffer_1280_720, image.getWidth(),
										image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
							} else {
								Log.e(TAG, " screen change error, bytebuffer capacity error, screenDirection: " + screenDirection);
							}
						}

						if (imageReaderBufferQueue != null) {
							if (imageReaderBuffer != null) {
								// Blocks until the encode thread takes the buffer, so the next
								// callback cannot copy into the shared array before this item is
								// taken. An interrupt lands in the catch below.
								imageReaderBufferQueue.transfer(imageReaderBuffer);
							}
						} else {
							Log.e(TAG, " imageReaderBufferQueue == null");
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// The image is closed on every path; otherwise the reader, limited to 2
					// images, runs out of images to hand out.
					if (image != null) {
						image.close();
					}

				}
			}
		}, null);

		// The encode thread resumes only after the new listener is in place.
		h264SoftEncodeThread.threadUnPause();

	}


	/**
	 * Order matters here. The reader must exist before the virtual display takes its surface. The
	 * listener is set before the encode thread is created, so frames that arrive early fail the
	 * null check on h264SoftEncodeThread and are dropped rather than queued.
	 */
	private void createSoftH264RecordSession(int result, Intent data) throws IOException {
		sampleIndex = 0;
		imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		imageReaderBufferQueue = new LinkedTransferQueue<>();
		MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		projection = projectionManager.getMediaProjection(result, data);
		// Android 14+ creates no virtual display without a registered callback; stopping stays with nativeStop.
		projection.registerCallback(new MediaProjection.Callback() {
		}, null);
		display = projection.createVirtualDisplay("ScreenShot", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, imageReader.getSurface(), null, null);

		// The native library is initialised with the start size before any frame can be queued.
		StreamerLibrary.h264EncoderInit(width, height, 0);

		imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			public void onImageAvailable(ImageReader imageReader) {
				Image image = null;
				ImageReaderBuffer imageReaderBuffer = null;
				try {
					image = imageReader.acquireLatestImage();

					if (image != null && h264SoftEncodeThread != null) {
						long currentTimeMs = System.currentTimeMillis();
						sampleIndex++;

						final Image.Plane[] planes = image.getPlanes();
						final ByteBuffer buffer = planes[0].getBuffer();

						// Unlike the resize listener, the capacities are checked in a fixed order;
						// a capacity matching neither array is logged and the frame is dropped.
						if (buffer.capacity() == 3932160) {
							buffer.get(bytesFromByteBuffer_720_1280);
							imageReaderBuffer = new ImageReaderBuffer(currentTimeMs, sampleIndex, bytesFromByteBuffer_720_1280, image.getWidth(),
									image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
						} else if (buffer.capacity() == 3686400) {
							buffer.get(bytesFromByteBuffer_1280_720);
							imageReaderBuffer = new ImageReaderBuffer(currentTimeMs, sampleIndex, bytesFromByteBuffer_1280_720, image.getWidth(),
									image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
						} else {
							 Log.e(TAG, " byteBuffer capacity() error ");
						}

						if (imageReaderBufferQueue != null) {
							if (imageReaderBuffer != null) {
								imageReaderBufferQueue.transfer(imageReaderBuffer);
							}
						} else {
							Log.e(TAG, " imageReaderBufferQueue == null");
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (image != null) {
						image.close();
					}

				}
			}
		}, null);

		// The thread drains the same queue the listener fills and reports each encoded frame
		// through onSoftEncodeAFrame.
		h264SoftEncodeThread = new H264SoftEncodeThread(imageReaderBufferQueue, getExternalFilesDir(null));
		h264SoftEncodeThread.setH264SoftEncoderListener(this);
		h264SoftEncodeThread.start();

		// A new session always starts unswapped, matching the reader just created at width by
		// height.
		displayResizeFlag = false;
		softEncodeFlag = true;

		StreamerLibrary.h264EncoderInitBack();
	}

	/**
	 * Receives frames from the MediaEncoder path; null or empty data, or a missing server, is
	 * ignored.
	 */
	@Override
	public void onEncodeAFrame(byte[] dataBytes) {
		if (streamServer != null && dataBytes != null && dataBytes.length > 0) {
			// The timestamp is split into whole seconds and leftover microseconds. At 1234567 ms,
			// 1234567000 / 1000000 gives 1234 s and the remainder gives 567000 µs.
			streamServer.onFrameReady(dataBytes, (System.currentTimeMillis() * 1000) / 1000000, (System.currentTimeMillis() * 1000) % 1000000);
		}
	}


	/**
	 * Same forwarding and same timestamp split for frames from the soft encode thread.
	 */
	@Override
	public void onSoftEncodeAFrame(byte[] dataBytes) {
		if (streamServer != null && dataBytes != null && dataBytes.length > 0) {
			streamServer.onFrameReady(dataBytes, (System.currentTimeMillis() * 1000) / 1000000, (System.currentTimeMillis() * 1000) % 1000000);
		}
	}

	/**
	 * Creates and starts a MediaScreenEncoder only when none exists, scaling the screen to 1920 by
	 * 1080 for its orientation while keeping the aspect ratio.
	 */
	private void startScreenRecord(final Intent intent) {
		synchronized (sSync) {
			if (mMediaEncoder == null) {
				final int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
				final MediaProjection projection
						= mMediaProjectionManager.getMediaProjection(resultCode, intent.getParcelableExtra("data"));
				if (projection != null) {
					final DisplayMetrics metrics = getResources().getDisplayMetrics();
					final int density = metrics.densityDpi;
					int width = metrics.widthPixels;
					int height = metrics.heightPixels;
					final float scale;
					// Example: a 1440 by 2560 portrait screen gives a scale of max(1.333, 1.333) =
					// 1.333 and a 1080 by 1920 capture. A 720 by 1280 screen gives a scale of
					// 0.667 and is enlarged to the same size.
					if (width > height) {
						scale = Math.max((float) width / 1920, (float) height / 1080);
					} else {
						scale = Math.max((float) width / 1080, (float) height / 1920);
					}
					width /= scale;
					height /= scale;
					try {
						// Uses a fixed bit rate of 819200 and the frame rate from the start
						// intent.
						mMediaEncoder = new MediaScreenEncoder(mMediaEncoderListener, projection, width, height, density, 819200, frameRate);
						mMediaEncoder.setEncoderListener(this);
						mMediaEncoder.prepare();
						mMediaEncoder.startRecording();
					} catch (final IOException e) {
						Log.e(TAG, "startScreenRecord:", e);
					}
				}
			}
		}
	}

	/**
	 * Stops and clears the encoder under the same lock; a second call finds it null and does
	 * nothing.
	 */
	private void stopScreenRecord() {
		synchronized (sSync) {
			if (mMediaEncoder != null) {
				mMediaEncoder.stopRecording();
				mMediaEncoder = null;
			}
		}
	}
}

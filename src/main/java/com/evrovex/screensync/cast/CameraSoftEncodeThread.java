/*
 * Pulls raw preview frames from a shared queue on its own thread, encodes each with
 * StreamerLibrary.h264EncodeFrame and passes the result to the listener. run loops until exit()
 * sets the volatile flag, and exit() also calls StreamerLibrary.encodeStop. Encoded output whose
 * fifth byte is 0x67 is cached instead of delivered, and each later 0x65 frame is delivered with
 * that cache in front of it.
 */
package com.evrovex.screensync.cast;

import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedTransferQueue;

public class CameraSoftEncodeThread extends Thread{
	
	private static final String TAG = "CameraSoftEncodeThread";

	private volatile boolean isExit = false;
	private LinkedTransferQueue<byte[]> cameraPreviewBufferQueue;
	private CameraH264SoftEncoderListener mListener;
	
	private File encodedFile;
	private FileOutputStream encodedFileOut;
    
    private int savedIndex;//保存的文件下标


    /**
     * Copy of the latest output whose fifth byte was 0x67; it is read only when a 0x65 frame
     * arrives.
     */
    private byte []headbyte;
	public CameraSoftEncodeThread(
			LinkedTransferQueue<byte[]> cameraPreviewBufferQueue, File h264File)
	{
		this.cameraPreviewBufferQueue = cameraPreviewBufferQueue;
		
		encodedFile = new File("/sdcard", "encoded.264");
		try {
            encodedFileOut = new FileOutputStream(encodedFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        savedIndex = 1;
		
	}
	public interface CameraH264SoftEncoderListener {
		//data是h264编码返回过来的数据
        public void onSoftEncodeAFrame(byte[] data);
	}
	
	public void setCameraH264SoftEncoderListener(CameraH264SoftEncoderListener listener) {
		mListener = listener;
	}

	
	public void exit() {
		isExit = true;
        StreamerLibrary.encodeStop();
	}
	
	@Override
	public void run() {
		if (isExit) {
			return;
		}
		while(!isExit) {
			if(cameraPreviewBufferQueue != null) {
				// poll does not block, so an empty queue or a zero-length frame means a 20 ms
				// sleep before the exit flag is checked again.
				byte[] nv21 = cameraPreviewBufferQueue.poll();
                if(nv21 == null || nv21.length <= 0) {
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
				byte[] data = StreamerLibrary.h264EncodeFrame(nv21);

                // Outputs of 4 bytes or fewer are dropped, since byte 4 decides how the output is
                // handled.
                if(data.length > 4) {
                    // 0x67: SPS头，缓存起来；0x65: IDR帧，发送前拼接缓存的头
                    if((data[4] & 0xFF) == 0x67){
                        headbyte = new byte[data.length];
                        System.arraycopy(data , 0 , headbyte , 0 ,data.length);
                    }else if(data[4] == 0x65){
                        if(headbyte.length > 4){
                            byte[] before = headbyte;
                            byte[] later = data;
                            // Example: a 30-byte cached header and a 2000-byte frame give 2030
                            // bytes, header first.
                            data = new byte[before.length + later.length];
                            System.arraycopy(before, 0, data, 0, before.length);
                            System.arraycopy(later, 0, data, before.length, later.length);
                            mListener.onSoftEncodeAFrame(data);
                        }
                    }else {
                        mListener.onSoftEncodeAFrame(data);
                    }

                }


			} else {
				try {
                    Log.e(TAG, "cameraPreviewBufferQueue = null");
					sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Builds a 7-byte ADTS header in front of inBuffer; its 13-bit length includes the header and
	 * spans bytes 3 to 5. Example: 100 input bytes give packetLen 107, byte 4 = (107 & 0x7FF) >> 3
	 * = 13 and byte 5 = (107 & 7) << 5 = 96.
	 */
	private byte[] addADTSHeader(byte[] inBuffer, int profile, int sampleRateType, int chanCfg) {

        int packetLen = inBuffer.length + 7;
		byte[] outBuffer = new byte[packetLen];
		outBuffer[0] = (byte) 0xFF;
		outBuffer[1] = (byte) 0xF9;
		outBuffer[2] = (byte) (((profile - 1) << 6) + (sampleRateType << 2) + (chanCfg >> 2)); // 4:44.1KHz
		outBuffer[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
		outBuffer[4] = (byte) ((packetLen & 0x7FF) >> 3);
		outBuffer[5] = (byte) ((packetLen & 7) << 5);
		outBuffer[6] = (byte) 0xFC;
		System.arraycopy(inBuffer, 0, outBuffer, 7, inBuffer.length);

		return outBuffer;
	}
	
}

/*
 * Reads PCM from an AudioRecord on its own thread, encodes each successful read with
 * StreamerLibrary.aacEncodeFrame and passes non-empty results to the listener, which must be set
 * before start() because it is called without a null check. exit() only sets the volatile flag the
 * loop checks once per read; it does not call StreamerLibrary.aacEncodeStop.
 */
package com.evrovex.screensync.cast;

import android.media.AudioRecord;
import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;

import java.io.File;
import java.io.FileOutputStream;

public class AudioPlayCaptureEncodeThread extends Thread
{
    private static final String TAG = "AudioCAndEThread";

    private AudioRecord audioRecord ;
    private int bufferSize;
    private byte[] audioSamples ;
    private volatile boolean  isExit = false;

    private AudioAACSoftEncoderListener mListener;
    private int aacSaveIndex;
    private FileOutputStream aacfos;
    private File aacFile;

    public AudioPlayCaptureEncodeThread(AudioRecord audioRecord, int bufferSize){
        this.audioRecord = audioRecord;
        this.bufferSize = bufferSize;
        Log.d(TAG, " bufferSize: " + bufferSize);

        audioSamples = new byte[this.bufferSize];
    }

    public void  setAudioAACSoftEncoderListener(AudioAACSoftEncoderListener listener){
        mListener = listener;
    }

    public void exit(){
        isExit = true;
    }

    @Override
    public void run() {
        // When exit() ran before start(), this condition is already false, so run() returns
        // without reading.
        while (!isExit) {
            if(audioRecord != null){
                int readSize = audioRecord.read(audioSamples, 0, bufferSize);
                if(readSize > 0){
                    // Only the readSize bytes actually read are encoded, even though the buffer
                    // holds bufferSize bytes.
                    byte[] aacBytes = StreamerLibrary.aacEncodeFrame(audioSamples, readSize);
                    if(aacBytes != null && aacBytes.length>0 ){
                        Log.e(TAG,"audioRecord == "+aacBytes.length);
                        mListener.onAACSoftEncodeAFrame(aacBytes);
                    }
                }else{
                    Log.e(TAG," read failed; readSize: "+readSize);
                }
            }else{
                try {
                    Log.e(TAG,"audioRecord == null");
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface AudioAACSoftEncoderListener{
        public void onAACSoftEncodeAFrame(byte[] aacBytes);
    }

}

/*
 * Captures PCM audio from an AudioRecord on its own thread, passes each successful read to the
 * native AAC encoder in StreamerLibrary and hands every non-empty encoded frame to the listener.
 * The listener has to be set before start(), because run() calls it without a null check. exit()
 * sets a volatile flag that the loop checks once per read, and also calls
 * StreamerLibrary.aacEncodeStop from the caller's thread.
 */
package com.evrovex.screensync.cast;

import android.media.AudioRecord;
import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;

import java.io.File;
import java.io.FileOutputStream;

public class AudioCaptureAndEncodeThread extends Thread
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

    public AudioCaptureAndEncodeThread(AudioRecord audioRecord, int bufferSize){
        this.audioRecord = audioRecord;
        this.bufferSize = bufferSize;
        Log.d(TAG, " bufferSize: " + bufferSize);

        // One buffer of bufferSize bytes is reused for every read, so each read overwrites the
        // previous samples once they have been encoded.
        audioSamples = new byte[this.bufferSize];
    }

    public void  setAudioAACSoftEncoderListener(AudioAACSoftEncoderListener listener){
        mListener = listener;
    }

    public void exit(){
        isExit = true;
        StreamerLibrary.aacEncodeStop();
    }

    @Override
    public void run() {
        if(isExit){
            return;
        }
        while (!isExit) {
            if(audioRecord != null){
                // read() may return fewer than bufferSize bytes, and only readSize bytes go to the
                // encoder; a zero or negative result is logged and the loop reads again at once.
                int readSize = audioRecord.read(audioSamples, 0, bufferSize);
                if(readSize > 0){
                    byte[] aacBytes = StreamerLibrary.aacEncodeFrame(audioSamples, readSize);
                    if(aacBytes != null && aacBytes.length>0 ){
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

/*
 * Derives a volume level from microphone bytes that WebRTC's audio record hands to a registered
 * callback. The constructor starts a background HandlerThread and registers a callback that posts
 * each byte array to it; handleMessage reduces the bytes to a float and posts it to the caller's
 * handler with what 0. stop unregisters the callback and quits the thread, after which the object
 * cannot be restarted.
 */
package com.sytarex.android.online;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.webrtc.voiceengine.WebRtcAudioRecord;

public class RecordThread implements Handler.Callback {

	private Handler mHandler;
	private final int SAMPLE_RATE_IN_HZ = 8000;
	private AudioRecord audioRecord;
	private int bufferSize;
	private boolean isRun = false;
	private Handler mCalHandler;
	private HandlerThread mThread;

    /**
     * Each instance owns a running thread until stop is called.
     */
    public RecordThread(Handler handler) {
    	mThread = new HandlerThread("Audio column");
    	mThread.start();
        mHandler = handler;
        mCalHandler = new Handler(mThread.getLooper(), this);
        WebRtcAudioRecord.setAudioBytesCallback(new WebRtcAudioRecord.IAudioBytesCallback() {
			
			@Override
			public void onBytesReceived(byte[] bytes) {
				// Moves the arithmetic off the audio callback's thread onto this object's thread.
				mCalHandler.obtainMessage(0, bytes).sendToTarget();
			}
		});
    }
 
    public synchronized void stop() {
        isRun = false;
        WebRtcAudioRecord.setAudioBytesCallback(null);
        // quit drops any byte arrays still queued.
        mThread.quit();
    }
 
    private synchronized boolean running() {
        return isRun;
    }

	@Override
	public boolean handleMessage(Message msg) {
        byte[] buffer = (byte[]) msg.obj;
        // mean square of the recorded samples, used as the volume level
        long sum = 0;
        for (byte b : buffer) {
            // Bytes are signed, so each square is between 0 and 16384; bytes {3, -4} give sum 25
            // and level 12.5.
            sum += b * b;
        }
        // The division is in float, so an empty buffer yields NaN rather than throwing.
        mHandler.sendMessage(mHandler.obtainMessage(0, sum * 1.f / buffer.length));
		return false;
	}
}

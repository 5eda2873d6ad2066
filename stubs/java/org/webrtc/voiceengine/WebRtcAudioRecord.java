// Stand-in for the WebRTC Java API (org.webrtc.voiceengine, native media engine): the microphone
// capture of the voice engine. A PeerConnection with a local audio track starts it once its local
// description is set; it reads 10 ms buffers of 16-bit mono PCM from android.media.AudioRecord and
// hands each one to the callback set with setAudioBytesCallback, on its own thread.
package org.webrtc.voiceengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

public class WebRtcAudioRecord {
    private static final String TAG = "WebRtcAudioRecord";
    /**
     * This stub records at a fixed 16 kHz, so each 10 ms buffer is 16000 / 1000 * 10 * 2 = 320
     * bytes; the real class records at the rate the native engine passes to initRecording.
     */
    private static final int SAMPLE_RATE_HZ = 16000;
    private static final int BUFFER_MS = 10;

    public interface IAudioBytesCallback {
        void onBytesReceived(byte[] bytes);
    }

    private static volatile IAudioBytesCallback sAudioBytesCallback;

    private Thread mThread;
    private volatile boolean mKeepAlive;

    public static void setAudioBytesCallback(IAudioBytesCallback callback) {
        sAudioBytesCallback = callback;
    }

    public synchronized void startRecording() {
        if (mThread != null) {
            return;
        }
        mKeepAlive = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioRecordThread");
        mThread.setDaemon(true);
        mThread.start();
    }

    public synchronized void stopRecording() {
        if (mThread == null) {
            return;
        }
        mKeepAlive = false;
        try {
            mThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
    }

    private void record() {
        int bytesPerBuffer = SAMPLE_RATE_HZ / 1000 * BUFFER_MS * 2;
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, bytesPerBuffer * 2));
            audioRecord.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "AudioRecord could not start", e);
            return;
        }
        long next = System.nanoTime() / 1000000;
        while (mKeepAlive) {
            byte[] buffer = new byte[bytesPerBuffer];
            int read = audioRecord.read(buffer, 0, bytesPerBuffer);
            if (read < 0) {
                Log.e(TAG, "AudioRecord.read failed: " + read);
                break;
            }
            IAudioBytesCallback callback = sAudioBytesCallback;
            // Buffers read while no callback is set are dropped here, while the real class hands
            // each buffer to the native engine instead.
            if (read > 0 && callback != null) {
                callback.onBytesReceived(read == bytesPerBuffer ? buffer
                        : Arrays.copyOf(buffer, read));
            }
            // read() blocks for a buffer's time on a device; where it returns at once, keep the
            // same pace (real time, not the Android clock, which a test host may hold still).
            next += BUFFER_MS;
            // The real class does no such pacing and relies on read() blocking.
            long wait = next - System.nanoTime() / 1000000;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                next = System.nanoTime() / 1000000;
            }
        }
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "AudioRecord.stop failed", e);
        }
        audioRecord.release();
    }
}

/*
 * Scans for a QR code with the camera. onResume opens the camera and a decode thread, and preview
 * starts once the surface exists. Each preview frame goes to the decode thread while no other
 * frame is in flight. The decode thread posts success or failure back to mHandler on the main
 * thread, which either returns the text or clears mDecoding so the next frame is taken. onPause
 * releases the camera and stops the decode thread, and onResume builds both again.
 */
package com.sytarex.android;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR code scanner. Camera preview frames are decoded one at a time on a worker thread; the first
 * code read is returned under EXTRA_RESULT with RESULT_OK. Cancel returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, View.OnClickListener {

	/**
	 * Result extra read by OfflineInputActivity and OnlineInputActivity.
	 */
	private static final String EXTRA_RESULT = "qrcode_result";

	private SurfaceView mPreview;
	private boolean mHasSurface = false;
	private Camera mCamera;
	private int mPreviewWidth;
	private int mPreviewHeight;

	/**
	 * Set while a frame is being decoded; frames arriving meanwhile are dropped.
	 */
	private boolean mDecoding = false;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	/**
	 * Created on the main thread in onCreate, so onDecoded and the reset of mDecoding run on the
	 * same thread that reads mDecoding in onPreviewFrame.
	 */
	private Handler mHandler;
	private final QRCodeReader mReader = new QRCodeReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.scan_interview_code);
		setContentView(R.layout.activity_qrcode);
		mPreview = (SurfaceView) findViewById(R.id.preview_view);
		findViewById(R.id.btn_qrcode_cancel).setOnClickListener(this);
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == R.id.decode_succeeded) {
					onDecoded((String) msg.obj);
				} else if (msg.what == R.id.decode_failed) {
					mDecoding = false;
				}
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDecodeThread = new HandlerThread("qrcode_decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
				return true;
			}
		});
		// A frame in flight when onPause quit the decode thread never reports back, so the flag is
		// cleared here; otherwise no frame would be decoded again.
		mDecoding = false;

		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.w(LOG_TAG, "Cannot open the camera", e);
		}
		if (mCamera == null) {
			toast(R.string.qrcode_init_camera_failed);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;

		SurfaceHolder holder = mPreview.getHolder();
		// When the surface survived the pause, surfaceCreated will not fire again, so preview
		// starts at once; otherwise it starts from surfaceCreated.
		if (mHasSurface) {
			startPreview(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mDecodeThread.quit();
		mDecodeThread = null;
		mDecodeHandler = null;
		// Without a surface, the callback added in onResume never fired; removing it keeps the
		// next onResume from adding a second one. With a surface it stays registered so that
		// surfaceDestroyed still clears mHasSurface.
		if (!mHasSurface) {
			mPreview.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.w(LOG_TAG, "Cannot show the preview", e);
			toast(R.string.qrcode_init_camera_failed);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!mHasSurface) {
			mHasSurface = true;
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	/**
	 * Runs on the main thread; hands the frame to the decode thread unless one is being decoded.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mDecoding || mDecodeHandler == null || data == null) {
			return;
		}
		mDecoding = true;
		mDecodeHandler.obtainMessage(R.id.decode, mPreviewWidth, mPreviewHeight, data).sendToTarget();
	}

	/**
	 * Runs on the decode thread. The frame is NV21, whose first width * height bytes are the
	 * luminance plane that ZXing reads.
	 */
	private void decode(byte[] data, int width, int height) {
		String text = null;
		// Guards against a short frame: for a 640 x 480 preview the luminance plane is 307200
		// bytes of the 460800 in an NV21 frame.
		if (data.length >= width * height) {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				text = mReader.decode(bitmap).getText();
			} catch (ReaderException e) {
				// no code in this frame
			} finally {
				// Cleared after every attempt, hit or miss, so no reader state carries over to the
				// next frame.
				mReader.reset();
			}
		}
		if (text != null) {
			mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} else {
			mHandler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	private void onDecoded(String text) {
		// A result can arrive after Cancel, or after an earlier result, has already finished the
		// activity; it is then dropped.
		if (isFinishing()) {
			return;
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT, text);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_qrcode_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
}

/*
 * A SurfaceView that shows a camera preview and records it, with audio, to an MPEG-4 file. The
 * surface callbacks drive the camera: surfaceCreated opens and configures it through initCamera
 * and starts the preview, surfaceChanged reattaches the holder, and surfaceDestroyed stops any
 * recording and releases the camera. startRecord needs the holder saved by those callbacks,
 * unlocks the camera and hands it to a new MediaRecorder. stopRecord tears the recorder down and
 * releases the camera, so the next startRecord reopens it. The first initCamera also resizes the
 * parent once so the preview keeps the chosen preview ratio.
 */
package com.sytarex.android.views;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.regex.Pattern;

/**
 * this class is a custom view which is able to record
 */
@SuppressWarnings("deprecation")
public class RecordSurfaceView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener {

  private static final String LOG_TAG = "RecordSurfaceView";
  /**
   * Splits the comma-separated size lists read from the camera parameters.
   */
  private static final Pattern COMMA_PATTERN = Pattern.compile(",");
  private SurfaceHolder mSurfaceHolder;
  private MediaRecorder mMediaRecorder;
  /**
   * Recording width and height passed to setVideoSize, 320x240 unless changed.
   */
  private int mVideoWidth = 320;
  private int mVideoHeight = 240;
  private Camera mCamera;
  /**
   * Guards both startRecord and stopRecord, so a second start while recording does nothing and a
   * stop while idle does nothing.
   */
  private boolean mIsRecording = false;
  private int mMeasuredWidth;
  private int mMeasuredHeight;
  private String mVideoPath;
  private boolean mDestroyed = false;
  /**
   * Makes the parent resize in initCamera happen once, so reopening the camera does not enlarge
   * the parent again.
   */
  private boolean mInited = false;
  private final static int FRAME_RATE = 15;

  public RecordSurfaceView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    getHolder().addCallback(this);
  }

  /**
   * The path and the recording flag are set before any setup, and prepare or start failures are
   * only logged, so mIsRecording stays true and stopRecord still runs its cleanup.
   */
  public void startRecord(final String path) {
    if (!mIsRecording) {
      mVideoPath = path;
      mIsRecording = true;

      // After surfaceCreated the camera is normally open and only its preview is stopped.
      // Otherwise, as after a stopRecord, the camera is reopened and previewed on the saved
      // holder, and errors there are swallowed.
      if (null != mCamera) {
        mCamera.stopPreview();
      } else {
        initCamera();
        try {
          mCamera.setPreviewDisplay(mSurfaceHolder);
          mCamera.startPreview();
        } catch (Exception e) {

        }
      }
      // Unlocking gives the camera to the MediaRecorder and must come before setCamera.
      mCamera.unlock();
      mMediaRecorder = new MediaRecorder();
      mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
          Log.e(LOG_TAG, "onError  " + "what = " + String.valueOf(what) + "  extra = " + String.valueOf(extra));
        }
      });
      mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
          Log.e(LOG_TAG, "onInfo  " + "what = " + String.valueOf(what) + "  extra = " + String.valueOf(extra));
        }
      });
      // The setters follow the order MediaRecorder requires: sources before the output format, the
      // format before size, rate and encoders, and the output file before prepare.
      mMediaRecorder.setCamera(mCamera);
      mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
      mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      mMediaRecorder.setVideoSize(mVideoWidth, mVideoHeight);
      mMediaRecorder.setVideoFrameRate(FRAME_RATE);
      mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

      mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

      mMediaRecorder.setOrientationHint(270);

      // Dereferences mSurfaceHolder, so a surface callback must have run before recording starts.
      mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
      mMediaRecorder.setOutputFile(mVideoPath);
      try {
        mMediaRecorder.prepare();
        mMediaRecorder.start();
      } catch (Exception e) {
        Log.e(LOG_TAG, "RecordVideo", e);
      }
    }
  }

  public String getRecordPath() {
    return mVideoPath;
  }

  /**
   * The flag is cleared first, and the recorder and the camera are released even when stopping the
   * recorder throws.
   */
  public void stopRecord() {
    if (mIsRecording) {
      try {
        mIsRecording = false;
        if (null != mMediaRecorder) {
          mMediaRecorder.stop();
        }
      } catch (Throwable exc) {
        Log.w(LOG_TAG, "stopRecord", exc);
      } finally {
        if (null != mMediaRecorder) {
          mMediaRecorder.release();
          mMediaRecorder = null;
        }
      }

      // Leaves mCamera null, so the next startRecord takes the initCamera branch and restarts the
      // preview itself.
      releaseCamera();
    }
  }

  /**
   * Does nothing when mCamera is null, which lets stopRecord, surfaceCreated and surfaceDestroyed
   * all call it. If stopPreview or release throws, the error is logged and mCamera is not cleared.
   */
  private void releaseCamera() {
    // stop and release camera

    try {
      if (null != mCamera) {
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
      }
    } catch (Exception exc) {
      Log.w(LOG_TAG, "releaseCamera", exc);
    }
  }

  public boolean isRecording() {
    return mIsRecording;
  }

  /**
   * Requires the view to be laid out and its parent to be a View holding FrameLayout.LayoutParams,
   * because the view size and the parent's params are used below.
   */
  public void initCamera() {

    mCamera = Camera.open(1);
    mCamera.setDisplayOrientation(90);
    final Camera.Parameters parameters = mCamera.getParameters();
    parameters.setPreviewFrameRate(20);

    parameters.setRotation(90);

    // Both helpers return null when the list has no parseable 4:3 entry, so the device list must
    // contain at least one.
    final Camera.Size pictureSize = findBestPictureSize(parameters);
    parameters.setPictureSize(pictureSize.width, pictureSize.height);
    final Camera.Size previewSize = findBestPreviewSize(parameters);
    parameters.setPreviewSize(previewSize.width, previewSize.height);
    // The shorter side is taken as the width. Example: preview 640x480 gives 480 and 640, so
    // previewRatio is 0.75.
    final int supportPreviewWidth = Math.min(previewSize.width, previewSize.height);
    final int supportPreviewHeight = Math.max(previewSize.width, previewSize.height);
    final int srcWidth = getWidth();
    final int srcHeight = getHeight();
    final double srcRatio = srcWidth / (double) srcHeight;
    final double previewRatio = supportPreviewWidth / (double) supportPreviewHeight;
    mCamera.setParameters(parameters);
    if (!mInited) {
      mInited = true;
      mMeasuredWidth = srcWidth;
      mMeasuredHeight = srcHeight;
      final View parent = (View) this.getParent();
      final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) parent.getLayoutParams();
      // enlarge the parent to the preview ratio and crop the overflow with negative margins
      if (srcRatio > previewRatio) {
        // Example: a 1080x1200 view (ratio 0.9) against a 0.75 preview gives a height of
        // 1080*640/480 = 1440, and top and bottom margins of -(1440-1200)/2 = -120.
        mMeasuredWidth = srcWidth;
        mMeasuredHeight = mMeasuredWidth * supportPreviewHeight / supportPreviewWidth;
        layout.setMargins(0, -(mMeasuredHeight - srcHeight) / 2, 0, -(mMeasuredHeight - srcHeight) / 2);
      } else {
        // Example: a 1080x1920 view (ratio 0.5625) against a 0.75 preview gives a width of
        // 1920*480/640 = 1440, and left and right margins of -180.
        mMeasuredHeight = srcHeight;
        mMeasuredWidth = mMeasuredHeight * supportPreviewWidth / supportPreviewHeight;
        layout.setMargins(-(mMeasuredWidth - srcWidth) / 2, 0, -(mMeasuredWidth - srcWidth) / 2, 0);
      }
      layout.width = mMeasuredWidth;
      layout.height = mMeasuredHeight;
      parent.setLayoutParams(layout);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // If mCamera is null or the preview fails, the exception is caught and any open camera is
    // released.
    mSurfaceHolder = holder;
    try {
      mCamera.setPreviewDisplay(holder);
      mCamera.startPreview();
    } catch (Exception e) {
      releaseCamera();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    mSurfaceHolder = holder;
    try {
      // Releasing first means a recreated surface always works with a freshly opened and
      // configured camera.
      releaseCamera();
      initCamera();
      mCamera.setPreviewDisplay(mSurfaceHolder);
      mCamera.startPreview();
    } catch (Exception exc) {
      Log.e(LOG_TAG, "surfaceCreated", exc);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    mDestroyed = true;
    // stopRecord releases the camera only while recording, so the camera is released again here to
    // cover a preview without a recording.
    stopRecord();
    releaseCamera();

    if (null != mSurfaceHolder) {
      mSurfaceHolder = null;
    }

    if (null != mMediaRecorder) {
      mMediaRecorder = null;
    }
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {

  }

  /**
   * METHODS
   * findBestPreviewSize()
   * findBestPictureSize()
   */

  private Camera.Size findBestPictureSize(Camera.Parameters parameters) {
    // Reads the raw flattened size list, such as "1280x960,640x480", from the plural key and falls
    // back to the singular key.
    Camera.Size result = null;
    String pictureSizeValueString = parameters.get("picture-size-values");
    if (pictureSizeValueString == null) {
      pictureSizeValueString = parameters.get("picture-size-value");
    }

    if (pictureSizeValueString != null) {
      Log.d("tag", "pictureSizeValueString : " + pictureSizeValueString);
      int bestX = 0;
      int bestY = 0;
      // Starts at MIN_VALUE so the first valid 4:3 entry always passes the greater-than test.
      int diff = Integer.MIN_VALUE;
      for (String pictureSizeString : COMMA_PATTERN.split(pictureSizeValueString)) {
        pictureSizeString = pictureSizeString.trim();
        int dimPosition = pictureSizeString.indexOf('x');
        if (dimPosition == -1) {
          Log.e(LOG_TAG, "Bad pictureSizeString:" + pictureSizeString);
          continue;
        }
        int newX = 0;
        int newY = 0;
        try {
          newX = Integer.parseInt(pictureSizeString.substring(0, dimPosition));
          newY = Integer.parseInt(pictureSizeString.substring(dimPosition + 1));
        } catch (NumberFormatException nfe) {
          Log.e(LOG_TAG, "Bad pictureSizeString:" + pictureSizeString);
          continue;
        }
        Point screenResolution = new Point(getWidth(), getHeight());
        // Example: for a 720x1280 view and the list "1280x960,640x480", 1280x960 scores 560+320 =
        // 880 and becomes best. 640x480 also scores 80+800 = 880, is 4:3, and ends the loop as the
        // result.
        int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);

        // Here a larger distance replaces the best, and a 4:3 size at a distance equal to the current
        // best ends the loop. Only exact 4:3 sizes such as 640x480 are taken.
        if (newDiff == diff && newX * 3 == newY * 4) {
          bestX = newX;
          bestY = newY;
          break;
        } else if (newDiff > diff) {
          if (newX * 3 == newY * 4) {
            bestX = newX;
            bestY = newY;
            diff = newDiff;
          }
        }

      }

      // A zero best means no 4:3 entry was parsed, and the method then returns null.
      if (bestX > 0 && bestY > 0) {
        result = mCamera.new Size(bestX, bestY);
      }
    } else {
      // With neither key present, the view's own size is used as the picture size.
      result = mCamera.new Size(getWidth(), getHeight());
    }
    return result;
  }

  private void pauseRecord() {

  }

  private Camera.Size findBestPreviewSize(Camera.Parameters parameters) {
    Camera.Size result = null;
    String previewSizeValueString = parameters.get("preview-size-values");
    if (previewSizeValueString == null) {
      previewSizeValueString = parameters.get("preview-size-value");
    }

    if (previewSizeValueString != null) {
      Log.d("tag", "previewSizeValueString : " + previewSizeValueString);
      int bestX = 0;
      int bestY = 0;
      // Starts at MAX_VALUE so any valid 4:3 entry can replace it.
      int diff = Integer.MAX_VALUE;
      for (String previewSizeString : COMMA_PATTERN.split(previewSizeValueString)) {
        previewSizeString = previewSizeString.trim();
        int dimPosition = previewSizeString.indexOf('x');
        if (dimPosition == -1) {
          Log.e(LOG_TAG, "Bad previewSizeString:" + previewSizeString);
          continue;
        }
        int newX = 0;
        int newY = 0;
        try {
          newX = Integer.parseInt(previewSizeString.substring(0, dimPosition));
          newY = Integer.parseInt(previewSizeString.substring(dimPosition + 1));
        } catch (NumberFormatException nfe) {
          Log.e(LOG_TAG, "Bad previewSizeString:" + previewSizeString);
          continue;
        }
        Point screenResolution = new Point(getWidth(), getHeight());
        // Example: for a 480x640 view and the list "640x480,320x240", 640x480 scores 160+160 =
        // 320, and 320x240 scores 160+400 = 560, which is not smaller, so 640x480 is kept.
        int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);

        // Here a smaller distance replaces the best, and a 4:3 size at an equal distance ends the
        // loop. Only exact 4:3 sizes are taken, using the same distance as for picture sizes.
        if (newDiff == diff && newX * 3 == newY * 4) {
          bestX = newX;
          bestY = newY;
          break;
        } else if (newDiff < diff) {
          if (newX * 3 == newY * 4) {
            bestX = newX;
            bestY = newY;
            diff = newDiff;
          }
        }

      }

      if (bestX > 0 && bestY > 0) {
        result = mCamera.new Size(bestX, bestY);
      }
    } else {
      // With neither key present, the view's own size is used as the preview size.
      result = mCamera.new Size(getWidth(), getHeight());
    }
    return result;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Sizing is left to the superclass, while the crop comes from the parent params set in
    // initCamera.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}

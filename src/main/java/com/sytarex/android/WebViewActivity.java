/*
 * Shows a web page whose URL comes in the launching intent. A progress bar follows page loading,
 * and the title follows the page's own title. Two-finger movement on the page becomes stepwise
 * zoomIn and zoomOut calls: onTouch records a baseline finger distance, getDis measures the
 * current one, and getZoomLimit gives the change needed for each step. Back first walks the
 * WebView history, downloads are handed to another app, and the menu either opens a feedback
 * conversation or closes the screen.
 */
package com.sytarex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.util.Res;

public class WebViewActivity extends BaseActivity implements View.OnTouchListener, DownloadListener {

	private static final String LOG_TAG = "WebViewActivity";

	public static final String EXTRA_URL = "extra_url";

	private WebView mWebView;

	private ProgressBar mProgressBar;

	/**
	 * Squared distance in pixels between the first two pointers at the last zoom step; -1, or any
	 * value not above 0, means no baseline is set yet.
	 */
	private float mOldDistance = -1;
	/**
	 * Squared-pixel change needed for one zoom step, cached by getZoomLimit; it stays 0 until the
	 * view has been measured.
	 */
	private float mZoomLimit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_webview);
		// This help title is replaced by the page's own title once onReceivedTitle fires.
		setTitle(R.string.help);
		mWebView = (WebView) findViewById(R.id.web_view);
		WebSettings settings = mWebView.getSettings();
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebView.setWebViewClient(new CustomClient());
		mWebView.setWebChromeClient(new CustomChromeClient());
		mWebView.setOnTouchListener(this);
		mWebView.setDownloadListener(this);

		mProgressBar = (ProgressBar) findViewById(R.id.web_progress);

		// The starting intent must supply the URL under EXTRA_URL.
		String uri = getIntent().getStringExtra(EXTRA_URL);

		mWebView.loadUrl(uri);

	}

	/**
	 * Returns (width² + height²) / 64, the squared length of one eighth of the view's diagonal, so
	 * it can be compared with the squared distances from getDis. For a 1080 x 1920 view that is
	 * (1166400 + 3686400) / 64 = 75825. A value of 10 or more is cached; below that, including
	 * before layout when the size is 0, it is recomputed on each call.
	 */
	private float getZoomLimit() {
		if (mZoomLimit >= 10f) {
			return mZoomLimit;
		}
		if (mWebView != null) {
			float width = mWebView.getWidth();
			float height = mWebView.getHeight();
			if (width > 0 && height > 0) {
				mZoomLimit = (float) (Math.pow(width, 2) + Math.pow(height, 2)) / 8 / 8;
			}
		}

		return mZoomLimit;

	}

	/**
	 * Squared distance between pointers 0 and 1, with no square root since the result is only
	 * compared; returns 0 when fewer than two pointers are down.
	 */
	private float getDis(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0);
		float y = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		return (float) (Math.pow(x1 - x, 2) + Math.pow(y1 - y, 2));
	}

	/**
	 * Always returns false, so the WebView still receives and handles every touch; this listener
	 * only adds zoom steps alongside that.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// strip the pointer index bits from the action
		switch (event.getAction() & ~MotionEvent.ACTION_POINTER_INDEX_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			// Only the first moment two fingers are down sets the baseline; a third finger does
			// not reset it.
			if (event.getPointerCount() >= 2 && mOldDistance <= 0) {
				mOldDistance = getDis(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			// ACTION_POINTER_UP is not handled, so the baseline survives lifting one of two
			// fingers and is cleared only when the last finger goes up.
			if (event.getPointerCount() < 2 && event.getAction() == MotionEvent.ACTION_UP) {
				mOldDistance = -1;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2 && mOldDistance > 0) {
				float disNew = getDis(event);
				if (disNew <= 0) {
					break;
				}
				float disLimit = getZoomLimit();
				// Compares a difference of squared distances with the limit. With a limit of
				// 75825, fingers moving from 300 to 450 px apart give 202500 - 90000 = 112500,
				// enough for one zoomIn.
				if (Math.abs(mOldDistance - disNew) >= disLimit) {
					if (mOldDistance > disNew) {
						mWebView.zoomOut();
					} else {
						mWebView.zoomIn();
					}
					// Moving the baseline to the new distance means a further step needs another
					// full limit of change from here.
					mOldDistance = disNew;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW instead of downloading inside the app; on
	 * any failure, such as no matching app, only a warning is logged. Either way, the finally
	 * block steps the WebView back one history entry if it can.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Failed download: " + url);
		} finally {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		}
	}

	/**
	 * Back navigates within the page history first and leaves the activity only when there is no
	 * history left.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

	/**
	 * Any item other than feedback, including the up button enabled in onCreate, finishes the
	 * activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.feedback:
			// The package name is given to Res before the FeedbackAgent is built and the
			// conversation screen starts; the agent itself is not kept.
			Res.setPackageName(getApplication().getPackageName());
			new FeedbackAgent(this);
			Intent intent = new Intent(this, ConversationActivity.class);
			startActivity(intent);
			break;
		default:
			finish();
			break;
		}

		return true;
	}

	private class CustomClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * Delegates to the default, which returns false, so links load inside this same WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	private class CustomChromeClient extends WebChromeClient {
		/**
		 * Progress below 100 shows the bar with that value; 100 hides it, as onPageFinished and
		 * onReceivedError also do.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mProgressBar != null) {
				if (newProgress != 100) {
					mProgressBar.setVisibility(View.VISIBLE);
					mProgressBar.setProgress(newProgress);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}

		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			WebViewActivity.this.setTitle(title);
		}
	}

}

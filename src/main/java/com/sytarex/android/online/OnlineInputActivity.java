/*
 * Lets the user join a conference by a typed or QR-scanned code, or create a temporary one.
 * Service work is queued through callAfterReady with an action code and handled in
 * afterServiceReady, which loads the user, looks up a room type, checks a room password or creates
 * a room. A room-type lookup hands off to onRoomTypeReceived, which either starts a conversation
 * at once or shows a dialog asking for a display name and/or password. mRoomID, mRoomType and
 * mUser carry state between these steps, so a password check must follow a room-type lookup.
 */
package com.sytarex.android.online;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarex.android.BaseActivity;
import com.sytarex.android.CaptureActivity;
import com.sytarex.android.R;
import com.sytarex.android.api.SytarexException;
import com.sytarex.android.api.model.RoomTypeResult;
import com.sytarex.android.model.User;
import com.sytarex.android.service.ICallback;
import com.sytarex.android.service.Result;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.views.CustomDialog;
import com.sytarex.utils.UriDecoder;

public class OnlineInputActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Matches the CaptureActivity result in onActivityResult.
	 */
	private static final int REQUEST_CODE_QRCODE = 1000;
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final int TYPE_AUDIO = 0x01;
	public static final int TYPE_VIDEO = 0x02;
	public static final int DIALOG_ID_CHOOSE_TYPE = 2001;
	/**
	 * Action codes passed to callAfterReady and dispatched in afterServiceReady; the user restore
	 * uses the literal 100 instead.
	 */
	private static final int ACTION_CHECK_ROOM_TYPE = 1002;
	private static final int ACTION_CHECK_AUTH = 1004;
	private static final int ACTION_CREATE_CONFERENCE = 1005;
	private EditText mInterviewCode;
	private boolean mIsLoggedIn = true;
	/**
	 * The entered code with dashes removed, used as the room id when starting a conversation.
	 */
	private String mRoomID;
	private RoomTypeResult.RoomType mRoomType;
	private Dialog mInputDialog;
	private User mUser;
	private int mType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.online_conference);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_input);
		mInterviewCode = (EditText) findViewById(R.id.interview_code);
		// getStringExtra returns null when the extra is absent, which leaves the field empty.
		mInterviewCode.setText(getIntent().getStringExtra("extra_code"));
		// Defaults to TYPE_VIDEO when the caller gave no EXTRA_TYPE.
		mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_VIDEO);
	}

	@Override
	public void onStart() {
		super.onStart();
		// restore the current user once the service is ready
		this.callAfterReady(100);
	}

	@Override
	public void onClick(View v) {

		// Handles both this screen's buttons and the two buttons in createSelectTypeDialog.
		switch (v.getId()) {
		case R.id.qr_scanner:
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, REQUEST_CODE_QRCODE);
			break;
		case R.id.start_interview:
			doCheckRoomType();
			break;
		case R.id.create_audio: // create audio conference
		case R.id.audio_convnference:
			createConference(true);
			break;
		case R.id.create_video: // create video conference
		case R.id.video_conference:
			createConference(false);
			break;
		}
	}
	
	/**
	 * Audio maps to CATEGORY_MULTI_AUDIO and video to CATEGORY_SIMPLE_VIDEO; that category string
	 * reaches createTempRoom as args[0].
	 */
	private void createConference(boolean isAudio) {
		this.callAfterReady(ACTION_CREATE_CONFERENCE, isAudio ? IOnlineDefines.CATEGORY_MULTI_AUDIO : IOnlineDefines.CATEGORY_SIMPLE_VIDEO);
	}

	private void doCheckRoomType() {
		String interviewCode = mInterviewCode.getText().toString().trim();
		// "12-34-56" gives mRoomID "123456", while the lookup below is sent the trimmed code with
		// its dashes kept.
		mRoomID = interviewCode.replaceAll("-", "");

		// Trimming first means whitespace-only input is rejected like empty input.
		if (TextUtils.isEmpty(interviewCode)) {
			toast(R.string.toast_please_input_interview_code);
		} else {
			// The lookup callback dismisses this progress dialog on both its success and error
			// paths.
			showProgress(getString(R.string.progress_get_intview));
			this.callAfterReady(ACTION_CHECK_ROOM_TYPE, interviewCode);
		}

	}

	public void startVideoInterview() {
		// Uses mRoomID and mUser as they stand; mUser may be a User that holds only a typed
		// display name.
		Intent intent = VideoConversationActivity.getConversationIntent(OnlineInputActivity.this, mRoomID, mUser);
		startActivity(intent);
	}

	public void startAudioInterview() {
		Intent intent = AudioConversationActivity.getConversationIntent(OnlineInputActivity.this, mRoomID, mUser);
		startActivity(intent);
	}

	@Override
	public void afterServiceReady(final int action, final ServiceCaller caller, final Object... args) {
		switch (action) {
		case 100:
			// Shows or hides the create section by whether a user exists; a temporary login is
			// started when none does, but its callback ignores the result, so mUser stays null
			// until a later lookup re-reads it.
			mUser = caller.getOnlineInterviewService().getUser();
			updateUser();
			if (mUser == null) {
				caller.getOnlineInterviewService().loginTempUser(new ICallback() {

					@Override
					public void done(Result result) {
					}
				});
			}
			break;
		case ACTION_CHECK_ROOM_TYPE:
			final String code = (String) args[0];
			// Re-read so onRoomTypeReceived judges login state from the service's current user.
			mUser = caller.getOnlineInterviewService().getUser();
			caller.getOnlineInterviewService().getRoomType(code, new ICallback() {

				@Override
				public void done(Result result) {
					if (result.getError() != null) {
						dismissProgressDialog();
						Throwable throwable = result.getError();
						if (throwable instanceof SytarexException) {
							SytarexException exception = (SytarexException) throwable;
							// An expired session closes the screen; other service errors show
							// their own message, and non-service errors a generic one.
							if (exception.isAuthExpired()) {
								toast(R.string.please_relogin);
								finish();
							} else {
								toast(exception.getErrorMessage());
							}
						} else {
							toast(getString(R.string.toast_get_info_failed));
						}
					} else {
						RoomTypeResult.RoomType roomType = (RoomTypeResult.RoomType) result.getResult();
						dismissProgressDialog();
						// The dialog is built on the UI thread, not on the service's worker thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onRoomTypeReceived(roomType);
							}
						});
					}
				}
			});
			break;
		case ACTION_CHECK_AUTH:
			final String username = (String) args[0];
			String password = (String) args[1];
			// Relies on mRoomID and mRoomType from an earlier room-type lookup, so this action is
			// valid only after onRoomTypeReceived. args[1] is the password.
			caller.getOnlineInterviewService().checkRoomAuth(mRoomID, mRoomType.room_type, password, new ICallback() {

				@Override
				public void done(Result result) {
					if (result.getError() != null) {
						dismissProgressDialog();
						Throwable throwable = result.getError();
						if (throwable instanceof SytarexException) {
							SytarexException exception = (SytarexException) throwable;
							if (exception.isAuthExpired()) {
								toast(R.string.please_relogin);
								finish();
							} else {
								// A rejected password reopens the input dialog so the user can try
								// again.
								toast(exception.getErrorMessage());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mInputDialog.show();
									}
								});
							}
						} else {
							toast(getString(R.string.toast_get_info_failed));
						}
					} else {
						Boolean authed = (Boolean) result.getResult();
						// Exact equality here, unlike contains in onRoomTypeReceived:
						// "multi_audio" starts audio, "simple_video" starts video, and any other
						// category starts nothing.
						if (authed) {
							if (TextUtils.equals(mRoomType.category, IOnlineDefines.CATEGORY_MULTI_AUDIO)) {
								startAudioInterview();
							} else if (TextUtils.equals(mRoomType.category, IOnlineDefines.CATEGORY_SIMPLE_VIDEO)) {
								startVideoInterview();
							}
						}
					}
				}
			});
			break;
		case ACTION_CREATE_CONFERENCE: {
			caller.getOnlineInterviewService().createTempRoom((String)args[0], new ICallback() {
				
				@Override
				public void done(Result result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null result leaves the previous text in create_result unchanged.
							if (result.getResult() != null) {
								String roomName = (String)result.getResult();
								TextView view = (TextView) findViewById(R.id.create_result);
								view.setText(roomName);
							}
						}
					});
				}
			});
		}
			break;
		}
	}

	/**
	 * Conference creation is offered only when a user exists.
	 */
	private void updateUser() {
		if (mUser == null) {
			findViewById(R.id.create_conference).setVisibility(View.GONE);
		} else {
			findViewById(R.id.create_conference).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Permanent rooms always ask for a password, and ask for a display name only when no user
	 * exists. Temporary rooms start at once for a logged-in user, picked by the category
	 * containing "audio" or "video"; otherwise only a display name is asked. Other room types show
	 * both fields. For example, temporary "multi_audio" with a user calls startAudioInterview and
	 * shows no dialog.
	 */
	private void onRoomTypeReceived(RoomTypeResult.RoomType roomType) {
		mRoomType = roomType;
		String interviewType = roomType.room_type;
		String category = roomType.category;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_input, null);
        final EditText password = (EditText) view.findViewById(R.id.password);
        final EditText displayName = (EditText) view.findViewById(R.id.display_name);
		boolean hasLoggedIn = mUser != null;
        
        if (TextUtils.equals(interviewType, IOnlineDefines.TYPE_PERMANENT)) {
    		if (hasLoggedIn) {
				displayName.setVisibility(View.GONE);
    		}
    	} else if (TextUtils.equals(interviewType, IOnlineDefines.TYPE_TEMPORARY)){
    		if (category.contains(IOnlineDefines.TYPE_AUDIO_CONVERSATION) && hasLoggedIn) {
    			startAudioInterview();
    			return;
    		} else if (category.contains(IOnlineDefines.TYPE_VIDEO_CONVERSATION) && hasLoggedIn) {
    			startVideoInterview();
    			return;
    		} else {
    			password.setVisibility(View.GONE);
    		}
    	}
        // Any category without "audio" gets the video title.
        int titleRes = mRoomType.category.contains(IOnlineDefines.TYPE_AUDIO_CONVERSATION) ? 
        		R.string.audio_conversation : R.string.video_conference;
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(titleRes);
        builder.setContentView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stays null when the name field is hidden; doCheckAuth passes it as args[0], but
				// the check uses only the password.
				String name = null;
				if (displayName.getVisibility() != View.GONE) {
					name = displayName.getText().toString().trim();
					// An empty field shows a toast and reopens the dialog instead of continuing.
					if (TextUtils.isEmpty(name)) {
						toast(R.string.please_input_password);
						((Dialog) dialog).show();
						return;
					} else {
						// A new name-only User replaces mUser; in a temporary room this starts the
						// conversation here, since the password field is hidden there.
						mUser = new User();
						mUser.setName(name);
						if (TextUtils.equals(mRoomType.room_type, IOnlineDefines.TYPE_TEMPORARY)) {
							if (mRoomType.category.contains(IOnlineDefines.TYPE_AUDIO_CONVERSATION)) {
								startAudioInterview();
							} else if (mRoomType.category.contains(IOnlineDefines.TYPE_VIDEO_CONVERSATION)) {
								startVideoInterview();
							}
						}
					}
				}
				
				// The password is checked with the service only when its field is shown, which is
				// the case for permanent rooms.
				if (password.getVisibility() != View.GONE) {
					String pass = password.getText().toString().trim();
					if (TextUtils.isEmpty(pass)) {
						toast(R.string.please_input_password);
						((Dialog) dialog).show();
						return;
					} else {
						doCheckAuth(name, pass);
					}
				}
			}
		});
        builder.setNegativeButton(R.string.cancel, null);
    	// Kept in a field so a failed password check can show it again.
    	mInputDialog = builder.create(); 
    	mInputDialog.show();
	}

	private void doCheckAuth(String name, String password) {
		this.callAfterReady(ACTION_CHECK_AUTH, name, password);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_QRCODE:
			if (resultCode == RESULT_OK) {
				// CaptureActivity returns the scanned text under this extra.
				String result = data.getStringExtra("qrcode_result");
				onQRresult(result);
			}
			break;
		}
	}

	/**
	 * Empty text is ignored; a decoded code only fills the field, and the user still has to start
	 * the lookup.
	 */
	public void onQRresult(String result) {
		if (!TextUtils.isEmpty(result)) {
			Uri uri = Uri.parse(result);
			UriDecoder.CodeItem code = UriDecoder.decodeUri(uri);
			if (null != code && (!TextUtils.isEmpty(code.sytarex_code))) {
				mInterviewCode.setText(code.sytarex_code);
			} else {
				Toast.makeText(this, R.string.invalid_qrcode, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		// Built by createSelectTypeDialog when this id is requested.
		case DIALOG_ID_CHOOSE_TYPE:
			dialog = createSelectTypeDialog();
			break;
		default:
			dialog = super.onCreateDialog(id, bundle);
		}
		return dialog;
	}

	public Dialog createSelectTypeDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.select_conference_type);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_type, null);
		// Both buttons route to this activity's onClick, which calls createConference.
		view.findViewById(R.id.audio_convnference).setOnClickListener(this);
		view.findViewById(R.id.video_conference).setOnClickListener(this);
		builder.setContentView(view);
		// Cancel sits on the positive button with an empty listener.
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}
}

/*
 * Shows the name and email of the user returned by the online interview service, and offers
 * logout. Both actions go through callAfterReady, so the service is used only after
 * afterServiceReady delivers the ServiceCaller.
 */
package com.sytarex.android;

import android.graphics.drawable.MaskDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarex.android.model.User;
import com.sytarex.android.service.ServiceCaller;

public class ProfileActivity extends BaseActivity {
	private static final int ACTION_UPDATE_USER = 1000;
	private static final int ACTION_LOGOUT = 1001;
	private ImageView mAvatar;
	private TextView mName;
	private TextView mEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_profile);
		setTitle(R.string.my_info);
		mAvatar = (ImageView) findViewById(R.id.avatar);
		mName = (TextView) findViewById(R.id.name);
		mEmail = (TextView) findViewById(R.id.email);
		// The avatar is a fixed bundled icon drawn through a round mask; it is not loaded from the
		// user.
		mAvatar.setImageDrawable(new MaskDrawable(getResources().getDrawable(R.drawable.icon_self), getResources().getDrawable(R.drawable.mask_round)));
		// The name and email stay empty until the service is ready and afterServiceReady fills
		// them in.
		callAfterReady(ACTION_UPDATE_USER);
	}
	
	@Override
	public void afterServiceReady(int actionId,	ServiceCaller serviceCaller, Object... params) {
		switch (actionId) {
		case ACTION_UPDATE_USER:
			// getUser is read synchronously and must not return null, because updateViews
			// dereferences it.
			User user = serviceCaller.getOnlineInterviewService().getUser();
			updateViews(user);
			break;
			
		case ACTION_LOGOUT:
			serviceCaller.getOnlineInterviewService().logout();
			// The profile screen closes right after logout is requested.
			finish();
			break;
			
		default:
			break;
		}
		
	}

	private void updateViews(User user) {
		mEmail.setText(user.getEmail());
		mName.setText(user.getName());
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.logout:
			callAfterReady(ACTION_LOGOUT);
			break;

		default:
			break;
		}
	}
}

/*
 * Lifecycle and messaging contract for a service: create, start and destroy hooks, events and
 * actions received as Intents, and a keep-alive query returning a long.
 */
package com.sytarex.android.service;

import android.content.Intent;

public interface ISytarexService {
	
	public long needKeepService();
	
	public void onReceiveEvent(ISytarexService service, Intent intent);

	public void onReceiveAction(Intent intent);

	void onEventSent(Intent intent);

	public void onCreate();

	public void onDestroy();

	void onStart();

}

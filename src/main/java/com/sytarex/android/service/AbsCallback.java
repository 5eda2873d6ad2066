/*
 * Adapts ServiceManager.Callback: when the manager is ready it stores it, wraps it in a
 * ServiceCaller, then calls the subclass's no-argument onServiceReady.
 */
package com.sytarex.android.service;

public abstract class AbsCallback implements ServiceManager.Callback {
	protected ServiceManager mServiceManager;
	protected ServiceCaller mCaller;

	@Override
	public void onServiceReady(ServiceManager serviceManager) {
		mServiceManager = serviceManager;
		mCaller = new ServiceCaller(mServiceManager);
		onServiceReady();
	}

	public abstract void onServiceReady();
}

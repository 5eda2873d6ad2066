/*
 * Typed front end to ServiceManager. Each getter looks up the registered instance by
 * implementation class name and casts it to its interface, giving null when none is registered.
 * The static call hands an AbsCallback to the application-wide manager, which runs it once
 * connected.
 */
package com.sytarex.android.service;

import com.sytarex.android.SytarexApplication;
import com.sytarex.android.service.offline.IOfflineInterviewService;
import com.sytarex.android.service.offline.OfflineInterviewService;
import com.sytarex.android.service.online.IOnlineInterviewService;
import com.sytarex.android.service.online.OnlineInterviewService;
import com.sytarex.android.service.trans.IOfflineTransService;
import com.sytarex.android.service.trans.OfflineTransService;

public class ServiceCaller {
	protected ServiceManager mServiceManager;
	static final private String LOG_TAG = "ServiceCaller";

	public ServiceCaller(ServiceManager serviceManager) {
		mServiceManager = serviceManager;
	}

	/**
	 * Runs the callback at once if the manager is connected, otherwise after the connection
	 * arrives.
	 */
	public static void call(AbsCallback cb) {
		SytarexApplication.getInstance().getServiceManager().callAfterReady(cb);
	}

	public IOfflineInterviewService getOfflineInterviewService() {
		return (IOfflineInterviewService) mServiceManager
				.getService(OfflineInterviewService.class);
	}

	public IOfflineTransService getOfflineTransService() {
		return (IOfflineTransService) mServiceManager
				.getService(OfflineTransService.class);
	}

	public IOnlineInterviewService getOnlineInterviewService() {
		return (IOnlineInterviewService) mServiceManager
				.getService(OnlineInterviewService.class);
	}
}

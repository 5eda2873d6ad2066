/*
 * In-process registry behind ServiceManager: a Binder holding a HashMap from name to service,
 * where adding an existing name replaces its entry.
 */
package com.sytarex.android.service;

import android.content.Context;

import java.util.HashMap;

public class ServiceManagerNative extends IServiceManager {
	private final HashMap<String, ISytarexService> mServices = new HashMap<String, ISytarexService>();

	public ServiceManagerNative(Context context) {
		
	}

	@Override
	public ISytarexService getService(String name) {
		return mServices.get(name);
	}

	@Override
	public void addService(String name, ISytarexService service) {
		mServices.put(name, service);
	}

	public void removeService(String name) {
		mServices.remove(name);
	}

	public void clearAll() {
		mServices.clear();
	}
}

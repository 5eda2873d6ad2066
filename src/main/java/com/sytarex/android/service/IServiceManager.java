/*
 * Binder-based registry contract that maps a name to an ISytarexService, with package-private
 * lookup and registration.
 */
package com.sytarex.android.service;

import android.os.Binder;

public abstract class IServiceManager extends Binder {
	abstract ISytarexService getService(String name);

	abstract void addService(String name, ISytarexService service);
}

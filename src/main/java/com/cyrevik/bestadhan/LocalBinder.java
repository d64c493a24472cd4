package com.cyrevik.bestadhan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound in the same process: clients take the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	LocalBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}

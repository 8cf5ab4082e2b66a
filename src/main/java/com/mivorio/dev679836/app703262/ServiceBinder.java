package com.mivorio.dev679836.app703262;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. The reference is weak, so get() may return null once the
 * service is gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}

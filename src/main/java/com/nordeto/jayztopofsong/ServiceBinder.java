package com.nordeto.jayztopofsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound local service to its clients.
public class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so a client holding the binder does not keep the service alive; get() can return null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

package com.brilenor.lawasklasikoffline.dangdut;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak, so get() returns null
 * once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}

/*
 * Wraps a service in an Android Binder that clients receive on binding; they call
 * serviceReference.get(), which returns null once the service object has been collected.
 */
package com.telbefen.insurence;

import android.os.Binder;

import java.lang.ref.WeakReference;

// binder handed to the clients of a local service; they read the service back through the reference
public class ServiceBinder<T> extends Binder {
    // A weak reference, so a binder kept by the system does not keep a destroyed service alive.
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

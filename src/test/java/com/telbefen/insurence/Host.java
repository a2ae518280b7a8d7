package com.telbefen.insurence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

// The host's part for the tests and the start command: what Android does with the app's services.
// Bound services are real (robolectric.bindRealServices); an intent given to startService runs on
// the service's one instance, the bound one when there is one.
final class Host {
    private static final Map<ComponentName, Service> started = new HashMap<>();
    private static Object application;
    private static int startId;

    // delivers the pending startService intents and lets the main looper and the workers run for
    // the given time, or until done says so
    static void run(long millis) throws Exception {
        run(millis, () -> false);
    }

    static void run(long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service(intent).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    static Service service(Intent intent) throws Exception {
        if (application != RuntimeEnvironment.getApplication()) {
            // a new test: the services of the last one are gone
            application = RuntimeEnvironment.getApplication();
            started.clear();
        }
        ComponentName component = intent.getComponent();
        Service service = bound(component);
        if (service == null) {
            service = started.get(component);
        }
        if (service == null) {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            service = Robolectric.buildService(type, intent).create().get();
            started.put(component, service);
        }
        return service;
    }

    // the instance that Robolectric created for a bindService, if any
    static Service bound(ComponentName component) throws Exception {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object records = field(field(instrumentation, "realBoundServices"), "records");
        Object record = ((Map<?, ?>) records).get(component);
        return record == null ? null : (Service) field(record, "service");
    }

    // LocalBroadcastManager is a singleton that outlives a test: a new one keeps the services left
    // by other tests from hearing this test's broadcasts
    static void newBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

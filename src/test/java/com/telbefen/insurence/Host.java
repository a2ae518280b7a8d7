/*
 * Routes startService intents the way the platform would while a test controls time. run keeps
 * draining Robolectric's queue of started-service intents and hands each one to service().
 * service() picks the instance bound through bindService, else one it built earlier, else builds
 * and creates a new one. The started map and the remembered application are static state that is
 * reset when a new test's application appears, while startId keeps counting. longPress and pick
 * drive a row's context menu through the latest AlertDialog.
 */
package com.telbefen.insurence;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// The host's part for the tests and the start command: what Android does with the app's services.
// Bound services are real (robolectric.bindRealServices); an intent given to startService runs on
// the service's one instance, the bound one when there is one.
final class Host {
    /**
     * Holds the instances built for started intents, one per component, so later intents for the
     * same component reach the same object and onCreate runs only once.
     */
    private static final Map<ComponentName, Service> started = new HashMap<>();
    private static Object application;
    /**
     * Pre-incremented before each delivery, so the first intent gets 1; nothing resets it, so ids
     * keep growing across tests.
     */
    private static int startId;

    // delivers the pending startService intents and lets the main looper and the workers run for
    // the given time, or until done says so
    static void run(long millis) throws Exception {
        run(millis, () -> false);
    }

    static void run(long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Because this is a do-while, one pass always runs, even when millis is 0 or the condition
        // is already true.
        do {
            Intent intent;
            // Intents that services queue while the looper idles are picked up on the next pass.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service(intent).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after a full pass, so run can end up to one pass late;
            // with millis 100 that is about five passes of 20 ms plus their work.
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    static Service service(Intent intent) throws Exception {
        // Compared by identity, since each test gets a new application object.
        if (application != RuntimeEnvironment.getApplication()) {
            // a new test: the services of the last one are gone
            application = RuntimeEnvironment.getApplication();
            started.clear();
        }
        ComponentName component = intent.getComponent();
        // Bound instances come first, so a started intent reaches the object the binding uses and
        // no second instance appears.
        Service service = bound(component);
        if (service == null) {
            service = started.get(component);
        }
        if (service == null) {
            // The intent must be explicit: a null component, or a class that is not a Service,
            // makes this throw.
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            service = Robolectric.buildService(type, intent).create().get();
            started.put(component, service);
        }
        return service;
    }

    // a long press on the screen's row: the entries of the context menu that it shows
    static List<String> longPress(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling first makes the holder exist; findViewHolderForAdapterPosition returns null
        // for a row that is not laid out.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the latest dialog of the whole test, so a press that shows no dialog reads an
        // earlier one or fails here.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItemAtPosition(i).toString());
        }
        return titles;
    }

    // a long press on the row, then a tap on the entry
    static void pick(Activity screen, int row, String entry) {
        List<String> titles = longPress(screen, row);
        assertTrue(titles.toString(), titles.contains(entry));
        // indexOf takes the first match if two entries share a title.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(titles.indexOf(entry));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the instance that Robolectric created for a bindService, if any
    static Service bound(ComponentName component) throws Exception {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // These are private fields of Robolectric's instrumentation shadow: realBoundServices
        // holds records keyed by ComponentName, each with the service it created.
        Object records = field(field(instrumentation, "realBoundServices"), "records");
        Object record = ((Map<?, ?>) records).get(component);
        return record == null ? null : (Service) field(record, "service");
    }

    // LocalBroadcastManager is a singleton that outlives a test: a new one keeps the services left
    // by other tests from hearing this test's broadcasts
    static void newBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field cleared, the next getInstance builds a manager with no receivers;
        // objects that still hold the old one keep it.
        instance.set(null, null);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

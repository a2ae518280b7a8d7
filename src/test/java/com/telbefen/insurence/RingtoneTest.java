/*
 * Drives the track screen's context menu for setting a ringtone, notification sound or alarm
 * sound, then runs SetRingtoneService by hand and checks the default URI, the stored file and the
 * broadcasts it sends. Each test starts from setUp, which mounts external storage, registers a
 * receiver that records every RINGTONE_SET or ERROR action in order, and builds Audio499235.
 * select feeds a menu item to the screen, and runRingtoneService takes the queued start request
 * and calls onHandleIntent on the test thread. The permission tests then answer the screen's
 * requests through onRequestPermissionsResult and onActivityResult, and check whether a request is
 * still waiting.
 */
package com.telbefen.insurence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The track position of Chime in Audio499235's list (Live radio 0, Chime 1, Episode one 2), so
     * it is a local asset that can become a ringtone.
     */
    private static final int CHIME = 1;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order, so a test can check the nth broadcast by index, one per service
     * run.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio499235 screen;

    @Before
    public void setUp() {
        // Mounted by default so that only the refusal test, which unmounts it, sees the no-storage
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioServiceTest.connect(app);
        IntentFilter filter = new IntentFilter("com.telbefen.insurence.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.telbefen.insurence.SetRingtoneService.ERROR");
        // An IntentFilter matches only when the filter holds every category the intent carries, so
        // this lets the service's broadcasts match whether or not they carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio499235.class).setup().get();
    }

    // the context menu entry of the group for the track
    private void select(int group, int track) {
        // The item id is the track position and the group id picks the sound type: 1 ringtone, 2
        // notification, 3 alarm, as the first test's arrays pair them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Runs work the screen posted to the main looper, so toasts and dialogs exist before the
        // caller looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // hands the next start request for SetRingtoneService to it; null when there is none
    private Intent runRingtoneService() {
        Intent intent;
        // Drains the started-service queue and skips other services; a SetRingtoneService request
        // after the first match stays queued for the next call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                // The service is built with the request's intent and handled on the test thread,
                // so the file copy is done when this returns.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                // Lets the local broadcasts posted by the service reach the receiver before the
                // caller checks them.
                shadowOf(Looper.getMainLooper()).idle();
                return intent;
            }
        }
        return null;
    }

    // the file the media store keeps for the sound
    private File fileOf(Uri uri) {
        // Reads the DATA column of the URI's first row, which holds the path the media store gave
        // the file.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    @Test
    public void eachTypeBecomesTheDefaultWithItsFileInPlace() throws Exception {
        // The copy in the shared folder must have exactly the asset's byte count, which the loop
        // compares against.
        long assetLength = app.getAssets().open("chime.wav").readAllBytes().length;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            // Group i + 1 pairs with types[i] and folders[i]: group 3, for example, must set
            // TYPE_ALARM with its file under the alarms folder.
            select(i + 1, CHIME);
            assertNotNull(runRingtoneService());
            File file = fileOf(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // the media store's file in the shared folder for the type (the fake store numbers the name)
            assertEquals(folders[i], file.getParentFile().getName());
            assertTrue(file.getName().startsWith("chime"));
            assertEquals(assetLength, file.length());
            assertEquals("com.telbefen.insurence.SetRingtoneService.RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void eachRefusalShowsItsToast() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Track 0 is Live radio, a stream, so the ringtone group refuses it with the live-stream
        // message.
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        // No row 9 exists in the three-row list, so the lookup fails and the generic error toast
        // shows.
        select(3, 9);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // With no phone radio the screen refuses a ringtone even for a local track.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, CHIME);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, CHIME);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // None of the four refusals may have queued a request for the service.
        assertNull(runRingtoneService());
    }

    @Test
    public void deniedPermissionDropsThePendingRequest() {
        // the rationale dialog comes first; its OK asks for the permission
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(2, CHIME);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The permission request uses the selected group, 2, as its code, which is why the result
        // below is given as code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(runRingtoneService());

        // a later return from the settings screen finds nothing pending
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Code 50 is the one the write-settings screen is started with; the denial above must have
        // cleared the pending request, so this return starts nothing.
        screen.onActivityResult(50, 0, null);
        assertNull(runRingtoneService());

        // granted, the same request goes on to the service
        select(2, CHIME);
        assertNotNull(runRingtoneService());
    }

    /**
     * Sets the write-settings app op for this package, which the screen checks before starting the
     * service.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    // the dialog sends the user to the system screen for writing settings
    private void askWriteSettings(int group) {
        select(group, CHIME);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The screen starts the settings screen for a result under code 50, which the tests pass
        // back to onActivityResult.
        assertEquals(50, request.requestCode);
    }

    @Test
    public void writeSettingsIsAskedFirstAndARefusalDropsTheRequest() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        askWriteSettings(3);
        // Cancelled while the op is still refused, so the pending alarm request is dropped; the
        // later return, even with the op allowed, must find nothing.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(runRingtoneService());

        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        askWriteSettings(3);
        // Here the op is allowed before the user returns, so the same cancelled result carries the
        // waiting request on to the service.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        // The request keeps the type of group 3, the alarm.
        assertEquals(RingtoneManager.TYPE_ALARM, runRingtoneService().getIntExtra("com.telbefen.insurence.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void remoteTrackIsDownloadedAndAFailedOneReportsAnError() throws Exception {
        // Port 0 lets the system pick a free port, read back below into the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3});
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The first URI serves three bytes; the second has no context, so the server answers
            // 404 and the service reports an error.
            for (String uri : new String[]{base + "/tone.mp3", base + "/missing.mp3"}) {
                Intent intent = new Intent(app, SetRingtoneService.class)
                        .putExtra("com.telbefen.insurence.SetRingtoneService.AUDIO_ITEM", new AudioItem("Tone", "", uri, AudioItem.Type.REMOTE_FILE))
                        .putExtra("com.telbefen.insurence.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
                // Each intent carries a remote track and the alarm type, bypassing the screen and
                // its permission checks.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        } finally {
            server.stop(0);
        }
        // The broadcasts of both runs are delivered only now, in order: index 0 from the download,
        // index 1 from the failure.
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm's default file holds the three served bytes, so the failed second run left the
        // first result in place.
        assertEquals(3, fileOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)).length());
        assertEquals("com.telbefen.insurence.SetRingtoneService.ERROR", broadcasts.get(1));
    }
}

/*
 * Makes one audio track the device's default ringtone, notification or alarm sound on a worker
 * thread. onHandleIntent reads the track, folder and sound type from the intent and opens the
 * audio through openAudio. It copies the audio into the public folder that getDirectoryName picks,
 * registers it in the media store and sets it as the default for that type. The outcome goes out
 * as a local broadcast: one action on success, another when an IOException occurs.
 */
package com.telbefen.insurence;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// copies a track to the shared storage for ringtones, notification sounds or alarm sounds and
// makes it the default sound of that type
public class SetRingtoneService extends IntentService {
    /**
     * Intent keys read by onHandleIntent: the parcelled AudioItem, the asset folder of its
     * playlist, and a RingtoneManager type constant.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.telbefen.insurence.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.telbefen.insurence.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.telbefen.insurence.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions of the result broadcast: RINGTONE_SET after the default was changed, ERROR when
     * opening, copying or inserting threw an IOException.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.telbefen.insurence.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.telbefen.insurence.SetRingtoneService.ERROR";

    // the cache file the screens share; its map holds the files of downloaded tracks
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * IntentService runs onHandleIntent for each start request in turn, on one worker thread named
     * by this string.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is handled as a ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent();

        try {
            final InputStream audio = openAudio(item, folder);
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag for the requested type is true; a type other than the three known ones
            // sets none of them but still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the media store places the file in the shared folder and
                // opens it for writing.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The row is inserted before any bytes are written, because the output stream is
                // opened on the uri that the insert returns.
                copy(audio, getContentResolver().openOutputStream(uri));
            } else {
                // Before Android 10 the file is written straight into the public directory, which
                // is created when missing; the result of mkdirs is ignored.
                final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
                directory.mkdirs();

                final File file = new File(directory, name);
                copy(audio, new FileOutputStream(file));
                // The row is inserted only after the copy, with the absolute path in DATA, so the
                // media store points at the finished file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }

            // Makes the new media row the system default for this type; reached only when every
            // step above succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            result.setAction(BROADCAST_ERROR);
        }

        // Receivers whose filters list CATEGORY_DEFAULT match this broadcast, and it stays inside
        // the process.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    } // onHandleIntent()

    /**
     * Maps a RingtoneManager type to a standard public folder name; any other value, TYPE_ALL
     * included, maps to the ringtones folder.
     */
    private static String getDirectoryName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    } // getDirectoryName()

    // an asset from the playlist's folder, the downloaded file, or else the track's uri
    private InputStream openAudio(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path joins folder and uri with a slash, so folder "bells" and uri "a.mp3"
            // open "bells/a.mp3"; a null or empty folder opens the uri at the asset root.
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }

        // The map is looked up under the shared cache file name and is null when none has been
        // registered.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);

        if ((cacheMap != null) && cacheMap.isDownloaded(item.uri)) {
            // A finished download is read from its local file instead of the network.
            return new FileInputStream(cacheMap.getPath(item.uri));
        }

        // Otherwise the uri is parsed as a URL and its content is streamed.
        return new URL(item.uri).openStream();
    } // openAudio()

    /**
     * Copies to the end of the source and closes both streams, also when a read or write throws;
     * the caller hands over both streams.
     */
    private static void copy(final InputStream source, final OutputStream target) throws IOException {
        try (InputStream in = source; OutputStream out = target) {
            final byte[] buffer = new byte[8192];
            int count;

            // read returns how many bytes it filled, possibly fewer than 8192, and -1 at the end,
            // so each write covers only count bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    } // copy()
}

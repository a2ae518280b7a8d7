/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND adds tracks from resource string arrays to the current playlist, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in memory and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * Context. Results go out as local broadcasts whose extras carry the file name, playlist id or
 * status name. The static currentPlaylist links the actions: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it. CANCEL is handled on the main thread in onStartCommand, which flags the
 * worker-side loader and expander.
 */
package com.telbefen.insurence;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio499224_PlaylistManager extends IntentService {
   // local broadcast manager of the support library
   private LocalBroadcastManager broadcastManager;
   /**
    * These four fields are volatile because onHandleIntent writes them on the worker thread, while
    * onStartCommand and onDestroy read or change them on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status;
   /**
    * Static, so it outlives any one service instance and is shared with callers of
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   public Audio499224_PlaylistManager() {
      super("Audio499224_PlaylistManager");
      // Only the in-memory status is set here; the stored preference keeps whatever value
      // setStatus last committed.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * MAX_AGE_MILLISECS is set to 0, so loadPlaylist skips the age check for intents built here;
    * the 86400000 default in onHandleIntent applies only when the extra is absent.
    */
   static Intent newLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.telbefen.insurence.Audio499224.PlaylistManager.action.LOAD", null, context, Audio499224_PlaylistManager.class);
      intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Action and broadcast names begin with this prefix; the extra keys use a different one.
    */
   public static String getActionPrefix() {
      return "com.telbefen.insurence.Audio499224.PlaylistManager.";
   }

   /**
    * If the loader is cancelled or fails, this returns null and leaves the status unchanged, so it
    * is still LOADING. Only a successful read sets FRESH and notifies AudioService.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The time is taken before load() so the age is measured against the start of the
            // load.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            playlist = null;
            if(this.loader.isCancelled()) {
               return playlist;
            }

            playlist = null;
            if(this.loader.hasFailed()) {
               return playlist;
            }

            long age = now - this.loader.lastModified;
            // Example: now=10000, lastModified=4000, maxAgeMillis=5000 gives age 6000 > 5000, so
            // the result is STALE. A negative age, from a modification time later than now, is
            // also treated as STALE.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException notFound) {
            playlist = null;
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException ioException) {
            playlist = null;
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * A stored value that is not an enum constant name makes valueOf throw. setStatus only ever
    * stores name() values.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.telbefen.insurence.Audio499224.PlaylistManager", MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty file name, skips the write and goes straight to
    * ERROR_SAVING. An IOException from write also falls through to that same error path.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The loader is built around the playlist for writing. While status is SAVING, onDestroy
         // leaves this loader uncancelled.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit() writes synchronously, so a receiver that calls readStatus after any broadcast sent
    * later in this method sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.telbefen.insurence.Audio499224.PlaylistManager", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as both loading and saving, so either check returns true while an expansion
    * runs.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * The STATUS extra carries the current status name, which tells receivers which operation
    * failed and how (for example ERROR_SAVING or CANCELLED_EXPANDING).
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // This must happen before any intent is handled, because every broadcast in this class goes
      // through broadcastManager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is cancelled unless status is SAVING, so an unfinished write
      // is not stopped by destruction.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.telbefen.insurence.Audio499224.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so even an empty-name request
            // briefly reports as loading.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.telbefen.insurence.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // A cancel that arrives during loadPlaylist makes the result be dropped as
               // CANCELLED_LOADING, even though loadPlaylist may already have set FRESH and called
               // AudioService.onPlaylistLoaded.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME", fileName);
                        loaded.putExtra("com.telbefen.insurence.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                        return;
                     }
                  } else {
                     // A null result is reported with whatever status loadPlaylist left: STALE,
                     // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed.
                     Intent notLoaded = new Intent();
                     notLoaded.setAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                     notLoaded.putExtra("com.telbefen.insurence.PlaylistManager.extra.STATUS", this.status.name());
                     notLoaded.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoaded);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            boolean saveAfterExpanding;
            if("com.telbefen.insurence.Audio499224.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               Playlist source = currentPlaylist;
               if(source != null) {
                  String playlistId = source.id;
                  // Each resource id defaults to 0 when its extra is absent.
                  int filesResId = intent.getIntExtra("com.telbefen.insurence.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.telbefen.insurence.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.telbefen.insurence.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.telbefen.insurence.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME");
                  // A null FILENAME passes the empty-string test, because "".equals(null) is
                  // false; savePlaylist then rejects it and reports ERROR_SAVING.
                  if(!"".equals(fileName) && intent.getBooleanExtra("com.telbefen.insurence.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  } else {
                     saveAfterExpanding = false;
                  }

                  Playlist expanded;
                  // The cancel flag is checked before any resources are read, so a cancel sent
                  // before this point skips the expansion.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                     return;
                  } else if(source == null) {
                     expanded = null;
                  } else {
                     Resources resources = this.getResources();
                     if(resources == null) {
                        expanded = null;
                     } else {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(this.expander == null) {
                           expanded = null;
                        } else {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander playlistExpander = this.expander;
                           // Metadata is copied from the source playlist, so the expanded playlist
                           // keeps its description, category, artwork and extras; addTracks then
                           // appends one track per array index.
                           playlistExpander.description = source.description;
                           playlistExpander.category = source.category;
                           playlistExpander.artwork = source.artwork;
                           playlistExpander.extras = source.extras;
                           expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }

                  // The expander can be cancelled from the main thread while build() runs; in that
                  // case any built playlist is discarded.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                     return;
                  }

                  if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the source playlist, not the expanded one.
                     AudioService.onPlaylistExpanded(source);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with LOAD, currentPlaylist is replaced before the broadcast is sent.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.telbefen.insurence.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                     }

                     if(saveAfterExpanding) {
                        // savePlaylist sets SAVING and then either SAVED or ERROR_SAVING, so the
                        // final stored status after a save is not EXPANDED.
                        this.savePlaylist(expanded, fileName);
                        return;
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }

                  return;
               }

               // Reached only when there is no current playlist to expand, so the error broadcast
               // carries neither a file name nor a playlist id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else if("com.telbefen.insurence.Audio499224.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // The current playlist is saved; if it is null, savePlaylist reports ERROR_SAVING.
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME"));
            } else {
               // cancelling is handled in onStartCommand
               "com.telbefen.insurence.Audio499224.PlaylistManager.action.CANCEL".equals(action);
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach a
       // job that is already running on the worker thread.
       if(intent != null && "com.telbefen.insurence.Audio499224.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
           this.cancelled = true;
           if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
           if(this.expander != null) {
               this.expander.cancel();
           }
           // stopSelf() without a start id stops the service even while other intents are still
           // queued.
           stopSelf();
       }
       // The CANCEL intent is still passed on and queued; onHandleIntent later ignores it.
       return super.onStartCommand(intent, flags, startId);
   }
}

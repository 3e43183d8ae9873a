/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept both in the status field
 * and as a PlaylistStatus name in private shared preferences, so other components can query it
 * through readStatus and its helpers. LOAD reads a file, checks its age, hands the result to
 * AudioService and stores it in the static currentPlaylist. EXPAND rebuilds that playlist from
 * four string-array resources and can chain a save; SAVE writes currentPlaylist. CANCEL is acted
 * on in onStartCommand, on the main thread, through the volatile fields.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager extends IntentService {
    /**
     * Action names and the preferences name are built from MOD_PREFIX through getPrefix, while
     * extra keys use UNMOD_PREFIX; both hold the same text here.
     */
    static final protected String MOD_PREFIX = "com.elrizo.KiaraAdvaniSongs.";
    static final protected String UNMOD_PREFIX = "com.elrizo.KiaraAdvaniSongs.";

    static public String getPrefix() {
        return MOD_PREFIX + "Audioplayer_1587161104_bf5f0e4b7e.PlaylistManager.";
    }

    /**
     * Receivers must match these ACTION_* strings exactly. EXTRA_* are intent keys, and
     * PREFS_STATUS is the one key under PREFS_NAME that holds the status name.
     */
    static public final String
        ACTION_BROADCAST_ERROR = getPrefix() + "broadcast.ERROR",
        ACTION_BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
        ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        ACTION_BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
        ACTION_BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
        ACTION_CANCEL = getPrefix() + "action.CANCEL",
        ACTION_EXPAND = getPrefix() + "action.EXPAND",
        ACTION_LOAD = getPrefix() + "action.LOAD",
        ACTION_SAVE = getPrefix() + "action.SAVE",
        EXTRA_DESCRIPTIONS_RES_ID = UNMOD_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_FILENAME = UNMOD_PREFIX + "PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = UNMOD_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = UNMOD_PREFIX + "PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_SAVE_AFTER_EXPANDING = UNMOD_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = UNMOD_PREFIX + "PlaylistManager.extra.STATUS",
        EXTRA_TITLES_RES_ID = UNMOD_PREFIX + "PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = UNMOD_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_FILES_RES_ID = UNMOD_PREFIX + "PlaylistManager.extra.FILES_RES_ID",
        PREFS_NAME = MOD_PREFIX + "Audioplayer_1587161104_bf5f0e4b7e.PlaylistManager",
        PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service run and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. A successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing in this class clears it once it is set.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager
        broadcastManager;
    /**
     * Kept in a field, rather than a local, so that onStartCommand and onDestroy can cancel an
     * expansion that is still running.
     */
    private volatile Playlist.PlaylistExpander
        expander;
    /**
     * Replaced by a new loader for every load or save, so a cancel only affects the operation
     * currently in progress.
     */
    private volatile Playlist.PlaylistLoader
        loader;
    /**
     * Starts as UNKNOWN and is changed only through setStatus. Its name is sent with error and
     * not-loaded broadcasts so receivers can tell failures apart.
     */
    private volatile PlaylistStatus
        status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager() {
        super(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any file timestamp is accepted.
     * An intent without this extra falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
            Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.class);
        intent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so the answer reflects the last setStatus
     * of any instance, even one that has already been destroyed.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, because an expansion also replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.readStatus(cw);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING is included because an expansion may be followed by a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.readStatus(cw);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Filename and playlist id are added only when they are non-null, so receivers must cope with
     * either extra being absent. The status name tells them which failure happened.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcastManager is assigned in onCreate, so these broadcast helpers work only after
        // onCreate has run.
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Assigned to the field before opening so a CANCEL arriving meanwhile can mark it cancelled.
     * Returns null if the loader is cancelled (status is left as set by the caller), or if the
     * file is STALE, NOT_FOUND or unreadable (ERROR_LOADING, also when the loader fails).
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (this.loader != null) {
            try {
                // The start time is taken before reading, so the age is measured from when loading
                // began rather than from when the read finished.
                final long startLoadingTimeMillis = System.currentTimeMillis();
                this.loader.readFile(this, filename);
                // A loader that was cancelled but did not fail changes no status here; the caller
                // detects the cancel and reports it.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a file stamped 1000 ms, loaded at 3601000 ms, is 3600000 ms (one
                    // hour) old. It is accepted as FRESH under the 86400000 default and marked
                    // STALE under a 1800000 limit.
                    final long playlistAgeMillis = startLoadingTimeMillis - this.loader.timestamp;
                    // A negative age, meaning a timestamp later than the load start, is rejected
                    // as STALE unless the limit is 0 or below, which accepts any age.
                    if ((maxPlaylistAgeMilliSecs <= 0) || ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxPlaylistAgeMilliSecs))) {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.setPlaylist(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. A successful write ends in SAVED followed by a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean withErrors = false;
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            withErrors = true;
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written, so a CANCEL arriving during
            // the write reaches this loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.writeFile(this, filename);
                    // SAVED is set only after writeFile returns. Only an IOException is turned
                    // into ERROR_SAVING; other exceptions propagate out of this method.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    withErrors = true;
                }
            }
        }
        if (withErrors) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the status is in the preferences before the next step runs
     * and readStatus in another component can see it.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Every status change should go through here so that the field and the persisted value stay
     * equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.PREFS_STATUS, status);
    }

    @Override public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A loader whose write is still in progress is not marked cancelled while the status is
        // SAVING, so the save can run to completion.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // An expansion that has not finished is cancelled so that the worker thread can stop
        // early.
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent after another, so intents never overlap
     * here. CANCEL takes effect earlier, in onStartCommand.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoading reports true for the whole duration of
                // the read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, because loadPlaylist also
                    // returns null when cancelled and would otherwise be reported as
                    // PLAYLIST_NOT_LOADED.
                    if (this.cancelled
                        || (this.loader != null) && this.loader.isCancelled()
                        || (this.expander != null) && this.expander.isCancelled()
                    ) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist already see the new playlist.
                            Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion needs a loaded playlist; without one it fails at once with
                // ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                final Playlist currentPlaylist = Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    final String currentPlaylistID = currentPlaylist.id;
                    // All four resource ids must be supplied. A missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException, and that exception
                    // is not caught here.
                    final int filesResId = intent.getIntExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename disables saving whatever the flag says. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expansion started returns early, with no
                    // expander built and nothing else changed.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // arriving meanwhile can reach it through onStartCommand.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[]
                                    files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps its description, category, author and thumbnail.
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.author = currentPlaylist.author;
                                this.expander.thumbnail = currentPlaylist.thumbnail;
                                newPlaylist = this.expander.expand(
                                    files, titles, descriptions, trackTypes)
                                    .toPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked first, because a cancelled expansion must not be
                    // reported as an ordinary ERROR_EXPANDING.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistID);
                    } else {
                        if (newPlaylist == null) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, currentPlaylistID);
                        } else {
                            // When saveAfterExpanding is set, EXPANDED is overwritten soon after
                            // by SAVING and then SAVED or ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which also becomes
                            // currentPlaylist below.
                            AudioService.setPlaylist(newPlaylist);
                            if (newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                this.savePlaylist(newPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on its own. A null currentPlaylist ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            } else if (Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
     * expander while the worker is still busy. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
         if (intent != null) {
             final String action = intent.getAction();
             if (Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The loader is marked cancelled by setting its state directly, the expander
                // through cancel, and the service is then asked to stop.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

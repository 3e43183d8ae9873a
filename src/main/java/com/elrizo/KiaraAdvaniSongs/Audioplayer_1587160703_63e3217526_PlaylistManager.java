/*
 * Runs playlist work one request at a time on a background thread. Load requests read a stored
 * playlist file, check its age and publish it. Expand requests build a fuller playlist from
 * string-array resources and can save it afterwards, and save requests write the current playlist
 * to a file. Each step records a PlaylistStatus in a field and in private SharedPreferences, which
 * the static isLoading, isSaving and isExpanding helpers read. The static currentPlaylist carries
 * a loaded or expanded playlist to later expand and save requests, and results go out as local
 * broadcasts.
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

/**
 * Loads, expands and saves playlist files and records the status
 * of each request.
 */
// Note: as an {@link IntentService}, incoming intents are queued and
// handled in order on a worker thread.
//
public class Audioplayer_1587160703_63e3217526_PlaylistManager extends IntentService {
    
    /**
     * Created in onCreate and used for every result broadcast, so results reach only receivers
     * registered with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Replaced at the start of each load and each save; it is volatile because onStartCommand and
     * onDestroy flag it as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    /**
     * Holds the expander from the most recent expand request and is kept after it finishes, so
     * later load requests also check its cancelled state.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    // Used to flag cancellation of a playlist load/expand request
    private volatile boolean cancelled;
    
    // Holds the current playlist, shared through the static accessors
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value saved under STATUS_KEY, and it is the status name that error and
     * not-loaded broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // SharedPreferences keys
    private static final String STATUS_KEY = "STATUS";
    
    // Name of SharedPreferences file
    private static final String PREFS_NAME = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager";
    
    // IntentService actions
    private static final String ACTION_LOAD =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.action.LOAD";
    /**
     * Each action string selects one branch of onHandleIntent, and onStartCommand also matches
     * ACTION_CANCEL.
     */
    private static final String ACTION_EXPAND =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.action.CANCEL";
    
    // Intent extras (filename, playlist, etc)
    private static final String EXTRA_FILENAME =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME";
    /**
     * Carries a playlist id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0, as set by createLoadIntent, turns off the age check, while an absent extra
     * makes onHandleIntent use one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not empty; a null filename still passes that test,
     * and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Broadcast intent extras
    private static final String EXTRA_STATUS =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.STATUS";
    // Arrays of strings for playlist expansion
    private static final String EXTRA_FILES_RES_ID =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each of these four extras holds a string-array resource id, and a missing extra reads as 0.
     */
    private static final String EXTRA_TITLES_RES_ID =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // LocalBroadcastManager broadcast intent actions
    static final String BROADCAST_PLAYLIST_LOADED =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name so that receivers can tell apart cases such as STALE and NOT_FOUND.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent only after writeFile returns without an IOException.
     */
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent only when expansion produced a playlist and was not cancelled.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Always carries EXTRA_STATUS, and adds the filename or the playlist id when the caller has
     * one.
     */
    static final String BROADCAST_ERROR =
        "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.broadcast.ERROR";
    
    // Note: default no-arg constructor is mandatory
    public Audioplayer_1587160703_63e3217526_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1587160703_63e3217526_PlaylistManager");
    }
    
    /**
     * Creates and returns an intent to load a playlist, along
     * with specifying a max age of 0, meaning no expiry time.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Names this class as the target, so the intent reaches the LOAD branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1587160703_63e3217526_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent would fall back to a one-day maximum age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load a playlist file from internal storage and process it.
     *
     * @param id Name of file to load, including any extension.
     * @param maxAgeMilliSecs Optional maximum age for the file, in
     *                        milliseconds.
     * @return A Playlist instance, or null if the load fails or is
     *         cancelled.
     */
    private Playlist loadPlaylist(final String id,
                                  final long maxAgeMilliSecs) {

        // Stays null unless the read succeeds and the file is fresh enough.
        Playlist pl = null;
        
        // A new loader per request means no state carries over from an earlier read, and the field
        // lets onStartCommand cancel this read.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            
            try {
                // Taken before the read, so the time spent reading does not add to the file's age.
                final long now = System.currentTimeMillis();
            
                playlistFile.readFile(this, id);
                
                // Check for cancellation or error
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: a timestamp 5000 ms before now gives an age of 5000.
                    final long fileAge = now - playlistFile.timestamp;
                    
                    // With a positive limit, a future timestamp (negative age) or an age above the
                    // limit is stale; e.g. limit 86400000 and age 90000000 give STALE and a null
                    // result, and a limit of 0 or less accepts any age.
                    if (maxAgeMilliSecs > 0L &&
                        (fileAge < 0L || fileAge > maxAgeMilliSecs)) {
                        
                        setStatus(PlaylistStatus.STALE);
                        
                    } else { // File age is OK
                        
                        // Published to AudioService only in this branch, so a stale, failed or
                        // cancelled read leaves AudioService's playlist untouched.
                        pl = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Update AudioService with the playlist
                        AudioService.setPlaylist(pl);
                    }
                } else if (playlistFile.hasFailed()) {
                    // A cancelled read sets no status here, because onHandleIntent sees the cancel
                    // flag and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file reads as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Note: If the file wasn't loaded then playlist below will be null
        return pl;
    }
    
    /**
     * Reads the status value from stored preferences.
     *
     * @param c Context.
     * @return Status value, or UNKNOWN if not found.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {

        // Returned when the preferences hold no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Uses the same file name and mode as saveStatus, so any component of the app can read the
        // service's last status.
        final SharedPreferences prefs =
                c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // Note: valueOf() throws if the stored name is not one
            // of the enumerated values.
            final String stateName =
                prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stateName);
        }
        
        return status;
    }
    
    /**
     * Every action and broadcast action string declared in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160703_63e3217526.PlaylistManager.";
    }
    
    /**
     * Sets the current playlist.
     *
     * @param p Playlist to set.
     */
    static void setCurrentPlaylist(final Playlist p) {
        // The field is static, so a playlist set here is the one that later expand and save
        // requests use.
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from writeFile falls through to
     * ERROR_SAVING and an error broadcast with the filename; success sets SAVED and broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            // On the save-after-expand path the status would otherwise still read EXPANDED, and
            // onDestroy leaves the loader alone while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces any loader left by a load, so a cancel during the write flags this loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            
            if (playlistFile == null) {
	            return;
            }
            
            try {
                playlistFile.writeFile(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);
                
                // Returning here keeps a successful save from reaching the error status below.
                return;
                
            } catch (IOException e) {
	            e.printStackTrace();
            }

        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null); // null playlist ID
    }
    
    /**
     * Sets the status of the playlist decoder and saves this
     * status to a shared preferences file.
     *
     * @param s Value to set.
     */
    private void setStatus(final PlaylistStatus s) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        status = s;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus s) {
        
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }
    
    static boolean isExpanding(final ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper c) {
	    final PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as saving, since an expand request can end with savePlaylist.
     */
    static boolean isSaving(final ContextWrapper c) {
	    final PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    private void broadcastPlaylistSaved(final String filename) {

        // The intent has only an action and the default category, so receivers must filter on
        // BROADCAST_PLAYLIST_SAVED.
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Reports the status field as it stands, so callers set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // onCreate runs before any intent is handled, so the broadcast manager exists before the
        // first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While the status is SAVING, the loader is left running so that an in-progress write is not
     * cut off; the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        
        // A playlist that is being saved is not cancelled

        if (status != PlaylistStatus.SAVING) {
            
            if (playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
                // Assigning the state directly is what isCancelled() later reports for this
                // loader.
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Loads, expands or saves a playlist.
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                // Set before the filename is checked, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Default to max 1 day, specified in milliseconds
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename != null && !"".equals(filename)) {
                    
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    
                    // Any one of three flags makes the request count as cancelled, even when
                    // loadPlaylist returned a playlist: the service-wide flag, the loader's state,
                    // or the expander left from an earlier expand.
                    if (cancelled || (playlistFile != null &&
                        playlistFile.isCancelled()) || (playlistExpander != null &&
                                              playlistExpander.isCancelled())) {
                        // Request cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null); // null playlist ID
                        
                    } else if (pl != null) {
                        final Intent broadcastReply = new Intent();
                        
                        broadcastReply.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastReply.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = pl;
                        
                        broadcastReply.putExtra(EXTRA_FILENAME, filename);
                        broadcastReply.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        
                        broadcastManager.sendBroadcast(broadcastReply);
                        
                    } else {
                        // Not loaded, eg file stale or not found
                        final Intent broadcastReply = new Intent();
                        
                        broadcastReply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastReply.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is, for example, STALE, NOT_FOUND or
                        // ERROR_LOADING, as set by loadPlaylist.
                        broadcastReply.putExtra(EXTRA_STATUS, status.name());
                        broadcastReply.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(broadcastReply);
                    }
                    
                } else {
                    
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null); // null playlist ID
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on the playlist left by an earlier load, expand or
                // setCurrentPlaylist.
                final Playlist playlist = Audioplayer_1587160703_63e3217526_PlaylistManager.currentPlaylist;
                
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    
                    // Each id defaults to 0 when the extra is absent.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes the first test true, so only an empty string blocks
                    // saving at this step.
                    final boolean saveAfterExpand =
                        (!"".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                false));
                    
                    Playlist expanded = null;
                    
                    // The service-wide cancel flag is checked once here, before an expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id); // null file name
                        return;
                        
                    } else if (playlist != null) {
                        final Resources r = getResources();
                        
                        if (r != null) {
                            
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand can cancel it mid-expansion.
                            playlistExpander =
                                new Playlist.PlaylistExpander(playlist.id,
                                                              playlist.title);
                            if (playlistExpander != null) {
                                // The four arrays are passed to expand in the order files, titles,
                                // descriptions, trackTypes.
                                final String[] files =
                                    r.getStringArray(filesResId);
                                final String[] titles =
                                    r.getStringArray(titlesResId);
                                final String[] descriptions =
                                    r.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    r.getStringArray(trackTypesResId);
                                
                                // Copy playlist details
                                playlistExpander.description =
                                    playlist.description;
                                playlistExpander.album =
                                    playlist.album;
                                playlistExpander.artist =
                                    playlist.artist;
                                playlistExpander.year =
                                    playlist.year;
                                
                                // The result of expand is turned into a Playlist with toPlaylist.
                                expanded =
                                    playlistExpander.expand(files, titles,
                                                       descriptions,
                                                       trackTypes).toPlaylist();
                            }
                        }
                    }
                    
                    // Cancellation is checked after expansion and takes precedence over any
                    // result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Request cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);
                        
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Update AudioService with the expanded playlist
                        AudioService.setPlaylist(expanded);
                        
                        if (expanded != null) {
                            final Intent broadcastReply = new Intent();
                            
                            broadcastReply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastReply.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast so that receivers and later save
                            // requests get the expanded playlist.
                            currentPlaylist = expanded;
                            
                            broadcastReply.putExtra(EXTRA_PLAYLIST_ID,
                                                    expanded.id);
                            
                            broadcastManager.sendBroadcast(broadcastReply);
                        }
                        // Saving runs after the expanded broadcast and moves the status through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        broadcastError(null, playlistId);
                    }
                    
                } else { // Current playlist is null
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null); // null file name, playlist ID
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                // savePlaylist sets SAVING again itself, and a null current playlist or a bad
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(Audioplayer_1587160703_63e3217526_PlaylistManager.currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Handles the cancel action, which interrupts loading, expanding
     * or saving of a playlist.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        
        // Runs on the main thread before the intent is queued, so a cancel can reach work already
        // running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                
                // Read by both the load and the expand branches of onHandleIntent.
                cancelled = true;
                
                // Cancel the task immediately
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // Asks the service to stop, and onDestroy then cancels any loader or expander
                // still running.
                stopSelf();
            }
        }
        
        // The superclass queues every intent for onHandleIntent, the cancel intent included, and
        // that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

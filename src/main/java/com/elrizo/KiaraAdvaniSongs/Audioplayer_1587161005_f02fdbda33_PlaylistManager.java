/*
 * Runs playlist jobs one at a time on the IntentService worker thread, picked by the intent
 * action: load a playlist from a file, expand the current playlist from resource string arrays, or
 * save it to a file. Each job records its progress through setStatus, which keeps the status in a
 * field and in private shared preferences, so the static readStatus helpers can report it to other
 * components. Results go out as local broadcasts that carry the filename, the playlist ID or the
 * status name. A loaded or expanded playlist becomes the static current playlist, which later
 * EXPAND and SAVE jobs read. A CANCEL intent is caught in onStartCommand on the main thread and
 * flags the running loader or expander.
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

public class Audioplayer_1587161005_f02fdbda33_PlaylistManager extends IntentService
    {
    /**
     * Static, so it outlives each service instance. The broadcast helpers set it after a load or
     * an expansion, and EXPAND and SAVE read it back.
     */
    private static Playlist
        currentPlaylist = null;
    /**
     * The volatile fields are written by the worker thread in onHandleIntent and read on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus
        status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so that a cancel or a destroy can reach it
     * while the job is still running.
     */
    private volatile Playlist.PlaylistLoader
        playlistFile;
    private volatile Playlist.PlaylistExpander
        expander;
    /**
     * Set by a CANCEL intent and never cleared in this class. Later loads and expansions on this
     * instance check it.
     */
    private volatile boolean
        cancelled;
    private LocalBroadcastManager
        broadcaster;

    public Audioplayer_1587161005_f02fdbda33_PlaylistManager()
        {
        super("Audioplayer_1587161005_f02fdbda33_PlaylistManager");
        }

    /**
     * Builds an intent that loads the given file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename)
        {
        // A max age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, so the file's
        // timestamp is never compared.
        Intent intent = new Intent("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1587161005_f02fdbda33_PlaylistManager.class);
        intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return (intent);
        }

    public static String getPrefix() {return ("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.");}

    @Override
    public void onCreate()
        {
        super.onCreate();
        // Every broadcast helper uses this, and onCreate runs before any intent is delivered, so
        // it is set before any job needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the job it targets. The intent still goes to super and later
     * reaches the empty CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        if (intent != null)
            {
            String action = intent.getAction();
            if ("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.action.CANCEL".equals(action))
                {
                // The flag is set first so that a job that has not yet created its loader or
                // expander still sees the cancel at its next check.
                cancelled = true;
                if (playlistFile != null) {playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;}
                if (expander != null) {expander.cancel();}
                stopSelf();
                }
            }
        return super.onStartCommand(intent, flags, startId);
        }

    @Override
    public void onDestroy()
        {
        // A save in progress is not flagged cancelled, so its write is not cut short. Loads and
        // expansions that are running or pending are flagged.
        if ( (status != PlaylistStatus.SAVING) &&
             (playlistFile != null) &&
                (playlistFile.isRunning() || playlistFile.isPending())
           )
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ( (expander != null) && (expander.isRunning() || expander.isPending()) )
            expander.cancel();
        super.onDestroy();
        }

    @Override
    protected void onHandleIntent(Intent intent)
        {
        /**
         * Action_Load:
         *  filename: File to be loaded.
         *  maxAgeMillis: Don't bother loading the file if it is older than this.
         */
        if (intent != null)
            {
            String action = intent.getAction();
            if ("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.action.LOAD".equals(action)) // Load
                {
                // LOADING is stored before the filename is checked, so readers of the status see
                // it even for an intent that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME");
                // Without this extra, files older than one day are rejected: 1000*60*60*24 =
                // 86,400,000 ms. createLoadIntent always passes 0.
                long maxAgeMillis = intent.getLongExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)1000*60*60*24);
                // A null or empty filename skips loading and reports ERROR_LOADING. The FILENAME
                // extra is included only when the name is non-null.
                if ((filename != null) && ("".equals(filename) == false))
                    {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result. Even if p came back, a cancel flag set in
                    // the meantime reports CANCELLED_LOADING instead of PLAYLIST_LOADED, though
                    // loadPlaylist may already have passed p to AudioService.
                    if ( cancelled ||
                         (playlistFile != null) && (playlistFile.isCancelled()) ||
                         (expander != null) && expander.isCancelled()
                       )
                        {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        }
                    else if (p != null)
                        {
                        // The status stays FRESH, as loadPlaylist set it, and
                        // broadcastPlaylistLoaded also makes p the current playlist.
                        broadcastPlaylistLoaded(p, filename);
                        }
                    else
                        {
                        // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // Receivers tell these apart by the STATUS extra.
                        Intent bIntent = new Intent();
                        bIntent.setAction("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.STATUS", status.name());
                        bIntent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(bIntent);
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    }
                }

            else if ("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.action.EXPAND".equals(action)) // Expand the current playlist from resource arrays.
                {
                setStatus(PlaylistStatus.EXPANDING);

                /**
                 * Check to see if the playlist is expandable
                 */
                Playlist playlist = getCurrentPlaylist();
                // EXPAND works on the current playlist, so a load or an earlier expansion must set
                // it first. With none, the error carries neither a filename nor an ID.
                if (playlist == null) // No playlist to expand
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    }
                else // Expand the playlist
                    {
                    String playlistID = playlist.id;
                    // A missing ID defaults to 0, which is not a valid resource, so the caller has
                    // to supply all four string-array IDs for getStringArray to succeed.
                    final int filesResID = intent.getIntExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so a save can still be requested.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // Checked before the expander is built, so a cancel that arrived before this
                    // job began stops it early and reports the playlist's ID.
                    if (cancelled)
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                        }
                    else if (playlist != null)
                        {
                        Resources resources = getResources();
                        if (resources != null)
                            {
                            // The expander goes into the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it during the expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                                {
                                String[]
                                    files = resources.getStringArray(filesResID),
                                    titles = resources.getStringArray(titlesResID),
                                    descriptions = resources.getStringArray(descriptionsResID),
                                    trackTypes = resources.getStringArray(trackTypesResID);

                                // The source playlist's properties, metadata, attributes and
                                // extras are handed to the expander, so the expanded playlist
                                // keeps them.
                                expander.properties = playlist.properties;
                                expander.metadata = playlist.metadata;
                                expander.attributes = playlist.attributes;
                                expander.extras = playlist.extras;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }

                    // Checked after expand returns, so a cancel that arrived during the expansion
                    // reports CANCELLED_EXPANDING even if a playlist was produced.
                    if ((expander != null) && (expander.isCancelled()))
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        }
                    else if (expandedPlaylist != null)
                        {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast below makes
                        // it current.
                        AudioService.setPlaylist(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first. That is followed by PLAYLIST_SAVED, or by an
                        // ERROR with status ERROR_SAVING.
                        if (saveAfterExpanding) {savePlaylist(expandedPlaylist, filename);}
                        }
                    else
                        {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        }
                    }
                }

            else if ("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.action.SAVE".equals(action)) // Save
                {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME");
                // Saves the current playlist. If none is set or no filename was given,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
                }

            else if ("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.action.CANCEL".equals(action)) // Cancelling is handled in onStartCommand
                {
                }
            }
        }

    /**
     * Load playlist from file.
     * @param filename Name of file to load.
     * @param maxAgeMillis Don't bother loading the file if it is older than this.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
        {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
            {
            try
                {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistFile.readFile(this, filename);
                // If the open was cancelled or failed, null is returned. A failed open ends in
                // ERROR_LOADING.
                if ((playlistFile.isCancelled() == false) && (playlistFile.hasFailed() == false))
                    {
                    // Example: with maxAgeMillis 86,400,000, a now of 100,000,000 and a timestamp
                    // of 20,000,000 give an age of 80,000,000, which passes and gives FRESH. A
                    // timestamp later than now gives a negative age and STALE.
                    long age = now - playlistFile.timestamp;
                    if ( (maxAgeMillis <= 0L) ||
                         ((age >= 0L) && (age <= maxAgeMillis))
                       )
                        {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist reaches AudioService here, before onHandleIntent broadcasts
                        // that it was loaded.
                        AudioService.setPlaylist(playlist);
                        }
                    else {setStatus(PlaylistStatus.STALE);}
                    }
                else if (playlistFile.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
                }
            catch (FileNotFoundException fnf)
                {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException io)
                {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return (playlist);
        }

    /**
     * Reports every outcome itself. Success gives SAVED and a PLAYLIST_SAVED broadcast. A missing
     * playlist or filename, or an exception from writeFile, gives ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
        {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
            {
            setStatus(PlaylistStatus.SAVING);
            // The field now points at the saving loader, so a CANCEL intent during the write
            // reaches this loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try
                {
                playlistFile.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
                }
            catch (IOException e) {e.printStackTrace();}
            }
        if (saved == false)
            {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            }
        }

    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
        {
        // UNKNOWN is returned when no status was ever stored. The stored text has to be a
        // PlaylistStatus name, because valueOf throws on any other string.
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            {
            if (sharedPreferences.contains("STATUS"))
                pStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        return (pStatus);
        }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
        {
        // Reads the stored status, so it reflects the latest job even for a component that holds
        // no reference to this service.
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        }

    static boolean isExpanding(ContextWrapper contextWrapper)
        {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
        {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        }

    static Playlist getCurrentPlaylist() {return (currentPlaylist);}

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    private void setStatus(PlaylistStatus pStatus)
        {
        // Every status change goes through here, so the field and the stored copy match. The
        // stored copy is what readStatus sees.
        status = pStatus;
        saveStatusPref("STATUS", status);
        }

    private void saveStatusPref(String key, PlaylistStatus pStatus)
        {
        SharedPreferences preferences = getSharedPreferences("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                editor.putString(key, pStatus.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it in onHandleIntent, and a receiver that calls readStatus sees the new
                // value.
                editor.commit();
                }
            }
        }

    private void broadcastSaved(String filename)
        {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
        }

    private void broadcastPlaylistExpanded(Playlist playlist)
        {
        if (playlist != null)
            {
            Intent intent = new Intent();
            intent.setAction("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast goes out, so a receiver that
            // calls getCurrentPlaylist gets the expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
            }
        }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
        {
        if (playlist != null)
            {
            Intent intent = new Intent();
            intent.setAction("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the loaded
            // playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
            }
        }

    private void broadcastError(String filename, String playlistID)
        {
        // STATUS carries the status field at the moment of sending, so callers set the status
        // first. FILENAME and PLAYLIST_ID are added only when non-null, which lets receivers tell
        // a file error from a playlist error.
        Intent intent = new Intent();
        intent.setAction("com.elrizo.KiaraAdvaniSongs.Audioplayer_1587161005_f02fdbda33.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME", filename);}
        if (playlistID != null) {intent.putExtra("com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.PLAYLIST_ID", playlistID);}
        broadcaster.sendBroadcast(intent);
        }
    }

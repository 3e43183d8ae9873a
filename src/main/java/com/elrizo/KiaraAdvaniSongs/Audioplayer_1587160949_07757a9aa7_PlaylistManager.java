/*
 * Runs playlist load, expand and save jobs as a background service that handles one queued intent
 * at a time, and reports each outcome to in-app receivers through local broadcasts. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so other components
 * can poll progress through the static query methods without reaching a service instance. A
 * successful load or expand stores its playlist in a static field that other classes also read and
 * set. Expand and save work on whatever that field holds, so a load or setLoadedPlaylist must come
 * first. A cancel request is acted on when it arrives rather than queued, and it sets volatile
 * flags that the worker thread checks between steps.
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

public class Audioplayer_1587160949_07757a9aa7_PlaylistManager extends IntentService
{
	private static final String TAG = Audioplayer_1587160949_07757a9aa7_PlaylistManager.class.getSimpleName();

    /**
     * Preferences file holding the single key "STATUS", written by saveStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager";

    /**
     * These values pick the branch in onHandleIntent; CANCEL is acted on in onStartCommand
     * instead, before it reaches the queue.
     */
    private static final String ACTION_LOAD = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast action starts with the string returned by getActionPrefix, so receivers can
     * match on that prefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions, so senders and receivers must use
     * these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so the playlist outlives the service instance, which is destroyed once its queue
     * empties; written by broadcastLoaded, broadcastExpanded and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so every later intent handled by the same
     * instance sees it as true.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1587160949_07757a9aa7_PlaylistManager()
    {
        super(TAG);
    }

    public static String getActionPrefix()
    {
        return "com.elrizo.KiaraAdvaniSongs.Audioplayer_1587160949_07757a9aa7.PlaylistManager.";
    }

    /**
     * Reads the persisted value rather than the field, because callers may have no service
     * instance; returns UNKNOWN when nothing is stored. The stored name must match a
     * PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus rtn = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                rtn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return rtn;
    }

    static void setLoadedPlaylist(Playlist in_playlist)
    {
        loadedPlaylist = in_playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Each of these three checks reads the persisted status once, so it reflects the last
     * setStatus call of any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent rtn = new Intent(ACTION_LOAD, null, context, Audioplayer_1587160949_07757a9aa7_PlaylistManager.class);
        rtn.putExtra(EXTRA_FILENAME, filename);
        rtn.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return rtn;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast method runs; every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the writer, so it is left as it is and the write is
        // not marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING)
        {
            // cancel the loader if it is still working
            if (loader != null)
            {
                if ((loader.isRunning() == true) || (loader.isPending() == true))
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null)
        {
            // cancel the expander if it is still working
            if ((expander.isRunning() == true) || (expander.isPending() == true))
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 hours, used only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result because a cancelled loader yields
                    // null, which would otherwise be reported as not loaded.
                    if ((cancelled == true) || ((loader != null) && (loader.isCancelled() == true)) || ((expander != null) && (expander.isCancelled() == true)))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null)
                    {
                        broadcastLoaded(result, filename);
                    }
                    else
                    {
                        broadcastNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local, so a later setLoadedPlaylist or broadcast cannot swap
                // the playlist partway through the expand.
                final Playlist original = loadedPlaylist;

                if (original == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = original.id;

                    // A missing extra leaves 0, which is not a valid resource id, so the sender
                    // must supply all four array ids for getStringArray to succeed.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // For example, a filename of "" gives false even when the extra is true; a
                    // null filename passes through and savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // Returns before creating an expander, so the expander field keeps whatever an
                    // earlier expand left there.
                    if (cancelled == true)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null)
                            {
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] files = res.getStringArray(filesResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander starts from the original's id and name, and these
                                // copies carry its remaining metadata into the expanded playlist.
                                expander.source = original.source;
                                expander.creationTimestamp = original.creationTimestamp;
                                expander.title = original.title;
                                expander.description = original.description;

                                // The four arrays are passed together; they are read from
                                // resources at the ids sent with the intent.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancel takes precedence over any result the expander returned.
                    if ((expander != null) && (expander.isCancelled() == true))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which broadcastExpanded
                        // then also makes loadedPlaylist.
                        AudioService.setPlaylist(expanded);
                        broadcastExpanded(expanded);
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the status moves to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding == true)
                            savePlaylist(expanded, filename); // save after expanding
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever the static field holds when this intent is handled, which may
                // come from an earlier load or expand.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		/* If the intent is a request to stop... */
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here on the main thread so it takes effect while a job is still running on
            // the worker thread; the intent is still passed to super below and queued, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    // Setting the state tells the loader to stop; loadPlaylist and the LOAD branch
                    // then see isCancelled and report the cancellation.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus in_status)
    {
        this.status = in_status;
        // The field is set first, and saveStatus then persists it with a synchronous commit, so
        // pollers see the new value before the caller sends its broadcast.
        saveStatus("STATUS", status);
    }

    private void broadcastExpanded(Playlist in_playlist)
    {
        // A null playlist sends nothing and leaves the static field unchanged.
        if (in_playlist != null)
        {
            // Creates a new Intent for the broadcast
            Intent localIntent = new Intent();

            // Sets the action for the Intent
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

            // Adds additional categories for the Intent
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // store the expanded playlist as a static reference
            loadedPlaylist = in_playlist;

            // Adds the identifier of the expanded Playlist
            localIntent.putExtra(EXTRA_PLAYLIST_ID, in_playlist.id);

            // Broadcasts the Intent to receivers in this application.
            broadcaster.sendBroadcast(localIntent);
        }
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename is added as given, even when it is null.
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastLoaded(Playlist in_playlist, String filename)
    {
        // The static field is updated here, immediately before the broadcast, so receivers can
        // read the new playlist through getLoadedPlaylist.
        if (in_playlist != null)
        {
            // Creates a new Intent for the broadcast
            Intent localIntent = new Intent();

            // Sets the action for the Intent
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);

            // Adds additional categories for the Intent
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // store the loaded playlist as a static reference
            loadedPlaylist = in_playlist;

            // Adds the filename and the identifier of the loaded Playlist
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, in_playlist.id);

            // Broadcasts the Intent to receivers in this application.
            broadcaster.sendBroadcast(localIntent);
        }
    }

    private void broadcastError(String filename, String playlist_id)
    {
        // Creates a new Intent for the broadcast
        Intent localIntent = new Intent();

        // Sets the action for the Intent
        localIntent.setAction(BROADCAST_ERROR);

        // Adds additional categories for the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include the status so it describes why we are broadcasting the error
        localIntent.putExtra(EXTRA_STATUS, status.name());

        // Extras are added only when non-null, so receivers must check for their presence.
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        // Broadcasts the Intent to receivers in this application.
        broadcaster.sendBroadcast(localIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // A new loader replaces the field for each load, so onStartCommand and onDestroy reach the
        // loader that is currently working.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before readFile(), so time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                loader.readFile(this, filename);
                // When the loader is cancelled or has failed, null is returned. A failed load
                // ends in ERROR_LOADING; the caller reports a cancelled one.
                if ((loader.isCancelled() == true) || (loader.hasFailed() == true))
                {
                    if (loader.hasFailed() == true)
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // For example, now = 10,000 and timestamp = 4,000 give an age of 6,000; a max
                    // age of 5,000 makes it STALE, while 0 or 7,000 makes it FRESH. A negative
                    // age, from a timestamp later than now, is STALE unless the max age is 0 or
                    // less.
                    long age = now - loader.timestamp;

                    // a max age of zero or less accepts a playlist of any age
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to AudioService; broadcastLoaded then
                        // stores it in the static field.
                        AudioService.setPlaylist(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of it; a missing file is reported as NOT_FOUND rather than as a general
                // load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null means not found, stale, failed or cancelled; the status set above tells which one.
        return playlist;
    }

    private void savePlaylist(Playlist in_playlist, String filename)
    {
        boolean error = false;

        // A null playlist, or a filename that is null or empty, is rejected before any file is
        // touched.
        if ((in_playlist == null) || (filename == null) || ("".equals(filename)))
        {
            error = true;
        }

        if (error == true)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Set again because the expand branch calls this method directly without passing
            // through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);

            // The writer goes into the same field as the reader, so a CANCEL arriving during the
            // write also marks it cancelled.
            loader = new Playlist.PlaylistLoader(in_playlist);
            if (loader != null)
            {
                try
                {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is persisted before the broadcast, so a receiver that calls getStatus
                    // sees it.
                    broadcastSaved(filename);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Takes the key as a parameter, but setStatus always passes "STATUS", the only key getStatus
     * reads.
     */
    private void saveStatus(String name, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before this method returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries only the filename; receivers get the SAVED status from getStatus.
     */
    private void broadcastSaved(String filename)
    {
        // Creates a new Intent for the broadcast
        Intent localIntent = new Intent();

        // Sets the action for the Intent
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        // Adds additional categories for the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Adds the filename of the saved Playlist
        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this application.
        broadcaster.sendBroadcast(localIntent);
    }
}

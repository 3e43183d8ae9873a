/*
 * Subclasses supply only the hooks that tie the activity to their own PlaylistManager and track
 * lookup, and everything else is shared. onCreate registers for the manager's local broadcasts,
 * starts and binds AudioCacheService, then asks the manager to load the playlist file. A
 * NOT_LOADED answer leads to an expand request instead, while LOADED or EXPANDED refill the grid
 * from the manager's current playlist. Track info travels from findTrack in the subclass back
 * through readTrackInfo and bindTrackInfo into one inflated view that dialog 2 reuses.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the three player activities share. Each shows the playlist of its own PlaylistManager as a
 * grid of track titles: the first start expands the sample playlist and saves it, later starts
 * load it. A tap on a track downloads it into the audio cache, a long press shows its info in
 * dialog 2, with dialog 3 shown while the info is looked up.
 */
public abstract class AudioplayerActivity extends Activity {
    /**
     * The expand request's extras are put under these names, in the PlaylistManager namespace,
     * whichever subclass sends them.
     */
    private static final String EXTRA_FILES_RES_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This is the action of the start request that onCreate sends to AudioCacheService.
     */
    private static final String AUDIO_CACHE_ACTION_START = "com.elrizo.KiaraAdvaniSongs.AudioCache.action.START";

    /**
     * These are ids for showDialog. The activity keeps each dialog by id until removeDialog, which
     * is how dialog 3 is dismissed.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING = 3;

    /**
     * The bound AudioCacheService, or null while it is not bound.
     */
    AudioCacheService cacheService;
    private final TrackAdapter adapter = new TrackAdapter();
    private View trackInfoView;

    /**
     * The start of the action and broadcast names of this activity's PlaylistManager.
     */
    abstract String getManagerPrefix();

    /**
     * Builds the manager's load request for the file. expandSamplePlaylist reuses the same request
     * with a different action.
     */
    abstract Intent createLoadIntent(String filename);

    /**
     * These two read and replace the playlist held by the paired PlaylistManager.
     */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Looks the track up, with the lookup and listener of this activity's version.
     */
    abstract void findTrack(AudioItem item);

    /**
     * The name comes from the concrete class, so each player keeps its own files, for example
     * "Audioplayer_1587160949_07757a9aa7.playlist" and the matching ".cache".
     */
    String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    String getCacheFilename() {
        return getClass().getSimpleName() + ".cache";
    }

    /**
     * Actions are matched by suffix, because the filter in onCreate already limits them to this
     * manager's prefix. NOT_LOADED starts the first-run expansion of the sample playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.endsWith("broadcast.PLAYLIST_LOADED") || action.endsWith("broadcast.PLAYLIST_EXPANDED")) {
                // The adapter takes the manager's current list as it stands, and a null playlist
                // shows an empty grid.
                adapter.setTracks(getCurrentPlaylist());
            } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandSamplePlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to a LocalBinder for this service, and the service is then
            // pointed at this activity's cache file.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(getCacheFilename());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, taps do nothing until the service connects again.
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        final RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        grid.setAdapter(adapter);

        // The receiver is registered before the load request below is started, so the answer
        // cannot arrive before it is listening.
        final IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // An intent matches only a filter that lists all of its categories, so answers sent with
        // CATEGORY_DEFAULT, like AudioCacheTask's replies, need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The explicit start keeps the service running after unbinding. The bind then hands over a
        // reference used for taps and for setting the cache file name.
        startService(new Intent(AUDIO_CACHE_ACTION_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The answer to this load arrives through playlistReceiver.
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Unbinding leaves the started AudioCacheService running.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Makes a new current playlist and has the PlaylistManager expand it from the sample arrays
     * and save it to the playlist file.
     */
    private void expandSamplePlaylist() {
        // An empty playlist named after the class replaces the current one before the manager is
        // asked to fill it.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
        // The load request already names the manager and the file: only the action changes.
        startService(createLoadIntent(getPlaylistFilename())
            .setAction(getManagerPrefix() + "action.EXPAND")
            .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
            .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog. Dialog 2 wraps the shared track info view, so
        // later bindTrackInfo calls update it in place.
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                .setView(getTrackInfoView())
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        if (id == DIALOG_LOADING) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private View getTrackInfoView() {
        if (trackInfoView == null) {
            // The view is inflated once and reused, so dialog 2 and the bind and visibility
            // helpers always work on the same views.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        return trackInfoView;
    }

    /**
     * getString fills the value into the label's format argument.
     */
    private void setInfoRow(int viewId, int labelId, String value) {
        ((TextView) getTrackInfoView().findViewById(viewId)).setText(getString(labelId, value));
    }

    /**
     * Puts a track's fields into the track info view, each under its label.
     */
    final void bindTrackInfo(String title, String artist, String album, int tagLabel, String tag,
                             int noteLabel, String note, int pathLabel, String path) {
        ((TextView) getTrackInfoView().findViewById(R.id.info_title)).setText(title);
        // The title goes in bare. The other rows get a label and a value together, and the last
        // three labels are chosen by the subclass.
        setInfoRow(R.id.info_artist, R.string.info_artist, artist);
        setInfoRow(R.id.info_album, R.string.info_album, album);
        setInfoRow(R.id.info_tag, tagLabel, tag);
        setInfoRow(R.id.info_note, noteLabel, note);
        setInfoRow(R.id.info_path, pathLabel, path);
    }

    /**
     * The tag rows (artist, album, genre or year) show only when the info is ready.
     */
    final void showTagRows(boolean ready) {
        // GONE also removes the rows from the layout. The title, note and path rows stay visible
        // either way.
        final int visibility = ready ? View.VISIBLE : View.GONE;
        getTrackInfoView().findViewById(R.id.info_artist).setVisibility(visibility);
        getTrackInfoView().findViewById(R.id.info_album).setVisibility(visibility);
        getTrackInfoView().findViewById(R.id.info_tag).setVisibility(visibility);
    }

    /**
     * With a file, reads its tags off the main thread and hands them to onInfo, or runs onError
     * when the file cannot be read. With none, runs noFile. Each runs on the main thread.
     */
    final void readTrackInfo(final TrackResult result, final TrackInfoCallback onInfo, Runnable noFile,
                             final Runnable onError) {
        // Without a file, only noFile runs and onInfo is never called.
        if (result.file == null) {
            runOnUiThread(noFile);
            return;
        }
        // Each call reads the tags on a new thread, and only the result or the error is posted
        // back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(result.file.getPath());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onInfo.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(onError);
                }
            }
        }).start();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AudioItem> tracks = new ArrayList<>();

        void setTracks(Playlist playlist) {
            // This keeps a reference to the playlist's own list, not a copy, so later changes to
            // that list show after the next notify.
            tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set again at each bind because holders are recycled, and each one
            // captures the item at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come before the service binds, or after it disconnects, are
                    // ignored.
                    if (cacheService != null) {
                        cacheService.downloadFile(item.path);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Dialog 3 is shown first, and removing it is left to the result callbacks.
                    showDialog(DIALOG_LOADING);
                    findTrack(item);
                    return true;
                }
            });
        }
    }
}

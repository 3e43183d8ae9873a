/*
 * Runs the four PlaylistManager classes named in the parameter table by reflection, because they
 * name their static accessors differently. Each row gives the status query, the suffix of the
 * current-playlist getter and setter, and the loading and saving queries. Requests are intents
 * made from the class's action prefix and the shared extra keys, handed straight to onHandleIntent
 * on the test thread. The main looper is then idled so the local broadcasts land in the Host's
 * heard list. Each test starts with no current playlist and no AudioService playlist, then checks
 * the replies, the status query and the files left in app storage.
 */
package com.elrizo.KiaraAdvaniSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each PlaylistManager as Android runs it: a request goes to onHandleIntent, CANCEL to
 * onStartCommand on the main thread, and the replies are local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra keys share this prefix in every class, while the action and broadcast names carry
     * the version name.
     */
    static final String EXTRA = "com.elrizo.KiaraAdvaniSongs.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1587160703_63e3217526", "readStatus", "CurrentPlaylist", "isLoading", "isSaving"},
            {"Audioplayer_1587160949_07757a9aa7", "getStatus", "LoadedPlaylist", "isLoadingOrExpanding", "isSavingOrExpanding"},
            {"Audioplayer_1587161005_f02fdbda33", "readStatus", "CurrentPlaylist", "isLoadingOrExpanding", "isSavingOrExpanding"},
            {"Audioplayer_1587161104_bf5f0e4b7e", "readStatus", "CurrentPlaylist", "isLoading", "isSavingOrExpanding"}});
    }

    private final String statusQuery;
    private final String current;
    private final String loadingQuery;
    private final String savingQuery;
    private final String prefix;
    private final Class<? extends IntentService> type;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private List<Intent> heard;
    private IntentService service;

    public PlaylistManagerTest(String version, String statusQuery, String current, String loadingQuery,
                               String savingQuery) throws ClassNotFoundException {
        this.statusQuery = statusQuery;
        this.current = current;
        this.loadingQuery = loadingQuery;
        this.savingQuery = savingQuery;
        // Actions are this prefix plus "action." and a name, and broadcasts are the prefix plus
        // "broadcast." and a name.
        this.prefix = "com.elrizo.KiaraAdvaniSongs." + version + ".PlaylistManager.";
        // The class name is the version name with _PlaylistManager appended; asSubclass fails at
        // once if the class is not an IntentService.
        this.type = Class.forName("com.elrizo.KiaraAdvaniSongs." + version + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void setUp() {
        host = new Host();
        heard = host.heard;
        // This instance is built apart from Host, so requests reach it only through handle or a
        // direct call, never through the started-intent queue.
        service = Robolectric.buildService(type).create().get();
        final String broadcast = prefix + "broadcast.";
        host.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
            broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        // Both static playlists are cleared, because Robolectric keeps static fields between
        // tests.
        setCurrent(null);
        AudioService.playlist = null;
    }

    private void setCurrent(Playlist p) {
        // The setter is found by name with an explicit Playlist parameter type, so passing null
        // still picks the right method.
        ReflectionHelpers.callStaticMethod(type, "set" + current, from(Playlist.class, p));
    }

    private Playlist getCurrent() {
        return ReflectionHelpers.callStaticMethod(type, "get" + current);
    }

    private Object query(String name) {
        // Each query takes a ContextWrapper, and the Application is one.
        return ReflectionHelpers.callStaticMethod(type, name, from(ContextWrapper.class, app));
    }

    private Intent request(String action, String filename) {
        // Builds a request by hand from an action name, aimed at the manager class, and sets the
        // filename extra even when it is null.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent loadRequest(String filename) {
        // Load requests come from the manager's own createLoadIntent, so the tests also exercise
        // that method.
        return ReflectionHelpers.callStaticMethod(type, "createLoadIntent", from(Context.class, app), from(String.class, filename));
    }

    private Intent expandRequest(String filename) {
        // An expansion names the four sample resource arrays and asks for a save afterwards, which
        // is why a successful one sends two broadcasts.
        return request("EXPAND", filename)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Handles the request and returns the one broadcast it sent.
     */
    private Intent handle(Intent request) {
        // Clearing first makes the one broadcast the reply to this request alone; a request that
        // sends none, or two, fails the size check.
        heard.clear();
        // Calling onHandleIntent directly runs the work synchronously on the test thread instead
        // of on the IntentService worker.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", from(Intent.class, request));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private void assertReply(String broadcast, PlaylistStatus status, Intent reply) {
        assertEquals(prefix + "broadcast." + broadcast, reply.getAction());
        // A null status skips the STATUS check.
        if (status != null) {
            assertEquals(status.name(), reply.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private List<String> titles(Playlist p) {
        final List<String> titles = new ArrayList<>();
        for (AudioItem track : p.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void expandSavesThePlaylistAndALaterLoadReadsItBack() {
        final Playlist original = new Playlist("sample", "Sample");
        // Only the id and title are given here; the expansion fills in the tracks from the arrays.
        setCurrent(original);
        heard.clear();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", from(Intent.class, expandRequest("p.json")));
        shadowOf(Looper.getMainLooper()).idle();
        // Expand-then-save sends two broadcasts, so handle and its single-reply check cannot be
        // used here.
        assertEquals(2, heard.size());
        assertReply("PLAYLIST_EXPANDED", null, heard.get(0));
        assertEquals("sample", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertReply("PLAYLIST_SAVED", null, heard.get(1));
        assertEquals(PlaylistStatus.SAVED, query(statusQuery));
        final Playlist expanded = getCurrent();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(expanded));
        // Indexes 2 and 1 spot-check that paths and descriptions line up with the titles position
        // by position.
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[2], expanded.tracks.get(2).path);
        assertEquals(app.getResources().getStringArray(R.array.playlist_descriptions)[1], expanded.tracks.get(1).description);
        assertEquals("Sample", expanded.title);
        // The expansion also publishes its result as AudioService.playlist, as the same object.
        assertSame(expanded, AudioService.playlist);

        // With the current playlist cleared, the load has to read p.json from disk.
        setCurrent(null);
        final Intent loaded = handle(loadRequest("p.json"));
        assertReply("PLAYLIST_LOADED", null, loaded);
        assertEquals("sample", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(titles(expanded), titles(getCurrent()));
        assertSame(getCurrent(), AudioService.playlist);
        // After a load the status is FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, query(statusQuery));
    }

    @Test
    public void loadOfAMissingStaleUnreadableOrUnnamedFileLoadsNothing() throws Exception {
        assertReply("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, handle(loadRequest("none.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, query(statusQuery));

        setCurrent(new Playlist("sample", "Sample"));
        handle(request("SAVE", "p.json"));
        setCurrent(null);
        // Sleeping 5 ms and then allowing an age of at most 1 ms makes the saved file older than
        // allowed, so the load must report it STALE.
        Thread.sleep(5L);
        assertReply("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, handle(request("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(PlaylistStatus.STALE, query(statusQuery));

        // Writes a file that exists but does not parse, so the load takes the error path rather
        // than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("junk.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertReply("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, handle(loadRequest("junk.json")));
        // After a failed load the loading query must read false again.
        assertFalse((Boolean) query(loadingQuery));

        // An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and no
        // current playlist is left behind.
        assertReply("ERROR", PlaylistStatus.ERROR_LOADING, handle(loadRequest("")));
        assertEquals(PlaylistStatus.ERROR_LOADING, query(statusQuery));
        assertNull(getCurrent());
    }

    @Test
    public void expandAndSaveWithNoCurrentPlaylistAreErrors() {
        assertReply("ERROR", PlaylistStatus.ERROR_EXPANDING, handle(expandRequest("p.json")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, query(statusQuery));
        assertReply("ERROR", PlaylistStatus.ERROR_SAVING, handle(request("SAVE", "p.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, query(statusQuery));
        // Neither failed request may create the file.
        assertFalse(app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void cancelDuringAnExpansionCancelsIt() {
        final Playlist original = new Playlist("sample", "Sample");
        setCurrent(original);
        final List<Boolean> whileExpanding = new ArrayList<>();
        // The expansion reads the arrays once its expander exists: the cancel comes with the first.
        final Resources resources = app.getResources();
        // Swapping the service's base context makes its getResources return a Resources whose
        // getStringArray serves as a hook in the middle of the expansion.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Only the first array read records the three queries and sends CANCEL;
                        // later reads just pass through to the real resources.
                        if (whileExpanding.isEmpty()) {
                            whileExpanding.addAll(Arrays.asList((Boolean) query("isExpanding"), (Boolean) query(loadingQuery), (Boolean) query(savingQuery)));
                            // CANCEL goes to onStartCommand while onHandleIntent is still running,
                            // as the main thread would deliver it; 2 is the start id.
                            service.onStartCommand(request("CANCEL", null), 0, 2);
                        }
                        return resources.getStringArray(id);
                    }
                };
            }
        });
        final Intent reply = handle(expandRequest("p.json"));
        assertReply("ERROR", PlaylistStatus.CANCELLED_EXPANDING, reply);
        assertEquals("sample", reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // At the moment of the cancel, the expanding, loading and saving queries all read true
        // under this class's query names.
        assertEquals(Arrays.asList(true, true, true), whileExpanding);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, query(statusQuery));
        assertFalse((Boolean) query("isExpanding"));
        // A cancelled expansion leaves the original playlist object in place and writes no file.
        assertSame(original, getCurrent());
        assertFalse(app.getFileStreamPath("p.json").exists());
        // The service stopped itself in response to the cancel.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

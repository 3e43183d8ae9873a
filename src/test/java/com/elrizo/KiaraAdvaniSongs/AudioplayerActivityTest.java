/*
 * Runs each AudioplayerActivity subclass named in the parameter table through a real start under
 * Robolectric, with a Host delivering the services it starts and answering its cache binding.
 * Every test begins from the launch in setUp, which waits until the cache service is bound and the
 * grid shows four rows. A second call to start brings up a fresh instance that must show what the
 * first one saved. The tests tap and long-press grid rows, then read the info dialog's rows, the
 * latest toast and the error field, whose name differs per subclass. Downloads come from the local
 * HTTP server that AudioCacheServiceTest.serve returns, and tearDown stops it.
 */
package com.elrizo.KiaraAdvaniSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each player activity as Android starts it, with its services run by the host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Each row gives the subclass name, the AudioItem field shown as the dialog title, the string
     * resources for the tag and path rows, and the activity field that keeps the last error; the
     * name pattern labels each run by the subclass.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1587160949_07757a9aa7", "name", R.string.info_genre, R.string.info_path, "searchError"},
            {"Audioplayer_1587161005_f02fdbda33", "title", R.string.info_year, R.string.info_description, "errorMessage"},
            {"Audioplayer_1587161104_bf5f0e4b7e", "title", R.string.info_year, R.string.info_path, "errorMessage"}});
    }

    private final Class<? extends AudioplayerActivity> type;
    private final String titleField;
    private final int tagLabel;
    private final int pathLabel;
    private final String errorField;
    private final HttpServer server;
    private Host host;
    private AudioplayerActivity activity;

    public AudioplayerActivityTest(String name, String titleField, int tagLabel, int pathLabel, String errorField)
        throws Exception {
        // Class.forName throws if no such class exists, and asSubclass throws ClassCastException
        // if the class is not an AudioplayerActivity, so a wrong table row fails before any test
        // runs.
        this.type = Class.forName("com.elrizo.KiaraAdvaniSongs." + name).asSubclass(AudioplayerActivity.class);
        this.titleField = titleField;
        this.tagLabel = tagLabel;
        this.pathLabel = pathLabel;
        this.errorField = errorField;
        // Each test instance gets its own server, and tearDown stops it with no delay; the latch
        // passed is already at zero.
        this.server = AudioCacheServiceTest.serve(new CountDownLatch(0));
    }

    @Before
    public void setUp() throws Exception {
        // A new Host resets the static state that Robolectric keeps between tests, so it has to
        // exist before the first start.
        host = new Host();
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts the activity in a new process, with the playlist file that an earlier start left.
     */
    private void start() throws Exception {
        if (activity != null) {
            // Drops the playlist that the previous instance holds before the next one is built, as
            // a new process would have none.
            activity.setCurrentPlaylist(null);
        }
        activity = Robolectric.buildActivity(type).setup().get();
        // setup() runs create, start and resume. The wait then delivers the started services until
        // the cache service is bound and the grid shows the four sample rows.
        host.runUntil(() -> activity.cacheService != null && shown().size() == 4);
    }

    private RecyclerView grid() {
        return (RecyclerView) activity.findViewById(R.id.track_grid);
    }

    private List<String> shown() {
        final RecyclerView grid = grid();
        // The grid is measured and laid out by hand at 1080 by 1920 px on every call, so its
        // children match the adapter's current data without waiting for a layout pass.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each child is taken to be a bare TextView. The list follows the on-screen order and
            // holds only laid-out children, so it is shorter if fewer rows fit.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private AudioItem track(int position) {
        return activity.getCurrentPlaylist().tracks.get(position);
    }

    private String error() {
        // The field name comes from the parameter row, because the subclasses keep their last
        // error under different names.
        return ReflectionHelpers.getField(activity, errorField);
    }

    /**
     * Long-presses the track and waits for the track info, or the toast that there is none.
     */
    private Dialog longPress(int position) throws Exception {
        // Both shadows are reset first, so any dialog or toast seen afterwards comes from this
        // press.
        ShadowDialog.reset();
        ShadowToast.reset();
        grid().getChildAt(position).performLongClick();
        // The wait ends at a toast, or at a latest dialog that is not the progress dialog;
        // instanceof is false for null, so having no dialog at all also ends it.
        host.runUntil(() -> ShadowToast.shownToastCount() > 0 || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Null means no info was shown: either the progress dialog is still the latest, as when a
        // toast came instead, or the latest dialog is no longer showing.
        return dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
    }

    private String row(Dialog dialog, int id) {
        final TextView row = (TextView) dialog.findViewById(id);
        // A row that the dialog hides reads as null, so tests can assert that a tag is absent
        // rather than just empty.
        return row.getVisibility() == View.VISIBLE ? row.getText().toString() : null;
    }

    @Test
    public void firstStartExpandsAndSavesTheSamplePlaylistAndTheNextLoadsIt() throws Exception {
        final List<String> sample = Arrays.asList(activity.getResources().getStringArray(R.array.playlist_titles));
        // The first start finds no saved file, so the grid shows the titles of the sample resource
        // array.
        assertEquals(sample, shown());
        // Saving can finish after the grid is shown, so the test waits for the file before
        // finishing the activity.
        host.runUntil(() -> activity.getFileStreamPath(activity.getPlaylistFilename()).exists());

        activity.finish();
        final String prefix = activity.getManagerPrefix() + "broadcast.";
        // Listening starts only now, so only the second start's broadcasts are recorded. That
        // start must send exactly one PLAYLIST_LOADED, with no not-loaded or expanded broadcast.
        host.listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED");
        start();
        assertEquals(sample, shown());
        assertEquals(Arrays.asList(prefix + "PLAYLIST_LOADED"), host.heardActions());
    }

    @Test
    public void tapDownloadsTheTrackAndALongPressShowsItsTags() throws Exception {
        // Points the first track at the local server so that the tap's download can succeed.
        track(0).path = "http://localhost:" + server.getAddress().getPort() + "/song1.mp3";
        host.listen(AudioCacheServiceTest.CACHE + "broadcast.DOWNLOADED");
        grid().getChildAt(0).performClick();
        host.await(AudioCacheServiceTest.CACHE + "broadcast.DOWNLOADED");
        final String path = activity.cacheService.getFilePath(track(0).path);
        // The cached file must be exactly as long as the served song and must lie under the cache
        // service's current directory.
        assertEquals(AudioCacheServiceTest.SONG.length, new File(path).length());
        assertTrue(path.startsWith(activity.cacheService.getCurrentPath()));

        // The shadow retriever returns these tags for the cached path, so the dialog rows can be
        // checked without a real audio file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        final Dialog dialog = longPress(0);
        assertEquals(AudioItem.class.getField(titleField).get(track(0)), row(dialog, R.id.info_title));
        assertEquals(activity.getString(R.string.info_artist, "The Artist"), row(dialog, R.id.info_artist));
        assertEquals(activity.getString(R.string.info_album, "The Album"), row(dialog, R.id.info_album));
        // A subclass whose tag row is the genre shows Pop, and the others show the year. In the
        // same way, the path row shows either the track path or its description.
        assertEquals(activity.getString(tagLabel, tagLabel == R.string.info_genre ? "Pop" : "2019"), row(dialog, R.id.info_tag));
        assertEquals(activity.getString(pathLabel, pathLabel == R.string.info_path ? track(0).path : track(0).description),
            row(dialog, R.id.info_path));
        // A lookup that succeeds leaves the error field unset.
        assertNull(error());
    }

    @Test
    public void trackNotDownloadedShowsNameAndPathAlone() throws Exception {
        // Track 1 was never downloaded, so only the title and path rows are visible.
        final Dialog dialog = longPress(1);
        assertEquals(AudioItem.class.getField(titleField).get(track(1)), row(dialog, R.id.info_title));
        assertNull(row(dialog, R.id.info_artist));
        assertNull(row(dialog, R.id.info_album));
        assertNull(row(dialog, R.id.info_tag));
        assertEquals(activity.getString(pathLabel, pathLabel == R.string.info_path ? track(1).path : track(1).description),
            row(dialog, R.id.info_path));
        // Not downloaded (-2) is not kept, no path (-1) is.
        assertNull(error());
        // With an empty path the dialog still opens, but the activity keeps an error that names
        // the track's title.
        track(2).path = "";
        assertTrue(longPress(2) != null);
        assertEquals(activity.getString(R.string.track_no_path, track(2).title), error());
    }

    @Test
    public void unreadableFileGivesAToastAndAMissingFileIsKept() throws Exception {
        track(0).path = "http://localhost:" + server.getAddress().getPort() + "/song1.mp3";
        // Downloads through the service directly instead of by a tap, then polls until the service
        // reports the file present.
        activity.cacheService.downloadFile(track(0).path);
        host.runUntil(() -> activity.cacheService.isDownloaded(track(0).path));
        final String path = activity.cacheService.getFilePath(track(0).path);
        // Makes the shadow retriever throw for this file; the activity must answer with a toast
        // and no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        assertNull(longPress(0));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Once the cached file is deleted, the press still opens a dialog, but the activity
        // records an error that names the missing path.
        assertTrue(new File(path).delete());
        assertTrue(longPress(0) != null);
        assertEquals(activity.getString(R.string.track_file_missing, path), error());
    }
}

/*
 * Checks that a playlist survives being written to a file and read back. Every public String field
 * left null is given its own name, and the creation time is set, so each field holds a distinct,
 * non-default value. The playlist is expanded with one track, converted and written to "all.json",
 * then rebuilt by a separate loader. Each non-List field of the original expander, and each public
 * field of its first track, must equal the reloaded copy's.
 */
package com.elrizo.KiaraAdvaniSongs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void anExpandedPlaylistAndItsFileKeepEveryField() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistExpander p = new Playlist.PlaylistExpander("id", "title");
        // Fields of Playlist are read from the expander, which Field.get allows only if the
        // expander is a Playlist.
        for (Field field : Playlist.class.getFields()) {
            // Values the constructor already set are kept; only null Strings are filled.
            if (field.getType() == String.class && field.get(p) == null) {
                field.set(p, field.getName());
            }
        }
        p.creationTimestamp = 42L;
        final Playlist expanded = p.expand(new String[] {"http://localhost/a/b.mp3"}, new String[] {"t"},
            new String[] {"d"}, new String[] {"audio/mpeg"}).toPlaylist();
        new Playlist.PlaylistLoader(expanded).writeFile(app, "all.json");
        // A fresh loader ensures the values come from the file, not from the writer.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(app, "all.json");
        final Playlist loaded = loader.createPlaylist(app);
        for (Field field : Playlist.class.getFields()) {
            // The track list is checked item by item below instead.
            if (field.getType() != java.util.List.class) {
                assertEquals(field.getName(), field.get(p), field.get(loaded));
            }
        }
        for (Field field : AudioItem.class.getFields()) {
            assertEquals(field.getName(), field.get(p.tracks.get(0)), field.get(loaded.tracks.get(0)));
        }
        // No name is passed to expand, so the name must come from the last path segment of the
        // track URL.
        assertEquals("b.mp3", loaded.tracks.get(0).name);
        assertEquals("audio/mpeg", loaded.tracks.get(0).type);
    }
}

package com.elrizo.KiaraAdvaniSongs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void aPlaylistFileKeepsEveryField() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistExpander p = new Playlist.PlaylistExpander("id", "title");
        p.name = "name";
        p.description = "description";
        p.album = "album";
        p.artist = "artist";
        p.year = "2020";
        p.source = "source";
        p.creationTimestamp = 42L;
        p.category = "category";
        p.author = "author";
        p.thumbnail = "thumbnail";
        p.properties = "properties";
        p.metadata = "metadata";
        p.attributes = "attributes";
        p.extras = "extras";
        final Playlist expanded = p.expand(new String[] {"http://localhost/a/b.mp3"}, new String[] {"t"}, new String[] {"d"}, new String[] {"audio/mpeg"}).build();
        new Playlist.PlaylistLoader(expanded).writeFile(app, "all.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(app, "all.json");
        assertEquals(p.toJson().toString(), loader.createPlaylist(app).toJson().toString());
        assertEquals("b.mp3", loader.createPlaylist(app).tracks.get(0).name);
    }
}

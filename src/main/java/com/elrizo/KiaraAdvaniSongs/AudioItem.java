/*
 * Holds one track's fields and derives its file name from the path.
 */
package com.elrizo.KiaraAdvaniSongs;

/**
 * One track of a playlist. The path is the URL of its audio file, which is also its key in the
 * audio cache, and the name is the last segment of that path.
 */
public class AudioItem {
    public String name;
    public String title;
    public String path;
    public String description;
    public String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        this.title = title;
        this.description = description;
        this.type = type;
    }
}

/*
 * Plain holder of one track; fileName is null until a download sets it.
 */
package com.garlevel.dua;

/**
 * One track of a playlist.
 */
public class AudioItem {
    String location;
    String title;
    String description;
    String trackType;
    /** The track's local copy, once downloaded. */
    String fileName;
}

/*
 * parse turns a status page into this object's fields, and empty() supplies one shared instance
 * meaning no metadata.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.text.Html;

/**
 * A Shoutcast stream server's status, as its status page (/7.html) gives it: current listeners,
 * online (1) or offline (0), peak listeners, maximum listeners, unique listeners, bitrate and the
 * song title, separated by commas. Fields missing at the end read as 0 or empty.
 */
public class ShoutcastMetadata {

    /**
     * Every call to empty() returns this same object, so a change to its public fields is seen by
     * all holders.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** The one status that stands for "no metadata". */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /** The status read from a status page's HTML, or null when the page is not a status page. */
    static ShoutcastMetadata parse(String html) {
        // The head block is removed first, case-insensitively and across lines, so its text does
        // not precede the numbers. Html.fromHtml then strips the remaining tags. A limit of 7
        // keeps any commas inside the song title: "3,1,10,50,7,128,Song, Part 2" gives the title
        // "Song, Part 2".
        String[] fields = Html.fromHtml(html.replaceAll("(?is)<head>.*?</head>", "")).toString().trim().split(",", 7);
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        int[] numbers = new int[6];
        try {
            // Only the first six fields are parsed, and only as many as are present. Missing ones
            // stay 0. Any field that is not an int, including one that overflows or is empty,
            // makes the page count as not a status page.
            for (int i = 0; i < 6 && i < fields.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // A lone number, such as "5", parses but is still rejected, because at least the listener
        // count and the online flag are needed.
        if (fields.length < 2) {
            return null;
        }
        metadata.currentListeners = numbers[0];
        metadata.online = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.maxListeners = numbers[3];
        metadata.uniqueListeners = numbers[4];
        metadata.bitrate = numbers[5];
        // Six or fewer fields leave the title empty. The seventh field is never parsed as a
        // number.
        metadata.title = fields.length == 7 ? fields[6].trim() : "";
        return metadata;
    }
}

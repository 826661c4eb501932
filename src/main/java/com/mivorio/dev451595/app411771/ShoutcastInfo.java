/*
 * parse turns one status page into the six counters and the title, and returns null for anything
 * that doesn't fit. empty() gives one shared instance with every counter 0 and a blank title.
 */
package com.mivorio.dev451595.app411771;

/**
 * A live stream's status, as its SHOUTcast v1 status page (/7.html) gives it:
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo {

    /**
     * Every caller of empty() shares this instance, so identity marks it, and its fields must not
     * be changed.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the source is on air. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The "no station information" value; compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The status page's body (HTML tags allowed); null if it doesn't hold the seven fields. */
    public static ShoutcastInfo parse(String page) {
        // Tags are removed before splitting, so "<body>5,1,9,100,7,128,Song</body>" reads as the
        // bare line.
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = body.split(",", 7);
        // Fewer than six commas leaves fewer than seven fields.
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The song now playing, "" if none. */
    public String getSongTitle() {
        return songTitle;
    }
}

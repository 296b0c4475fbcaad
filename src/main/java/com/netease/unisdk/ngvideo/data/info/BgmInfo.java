/*
 * Plain holder for one background-music track: its identity, display text, icon and download
 * locations, and a download state.
 */
package com.netease.unisdk.ngvideo.data.info;

public class BgmInfo {

    public static final int STATE_UNDOWNLOAD = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DOWNLOADED = 2;

    public int id;
    public String name;
    public String subtitle;
    public String iconUri;
    public String downloadUri;
    public String localDir;
    /**
     * The constructor never sets this, so it starts at 0, which is STATE_UNDOWNLOAD.
     */
    public int state;

    public BgmInfo(int id, String name, String subtitle, String iconUri, String downloadUri) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.iconUri = iconUri;
        this.downloadUri = downloadUri;
    }
}

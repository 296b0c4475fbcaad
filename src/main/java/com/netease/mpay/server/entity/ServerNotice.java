package com.netease.mpay.server.entity;

/** A notice from the server: its title and the page that tells more. */
public class ServerNotice {
    public final String title;
    public final String url;

    public ServerNotice(String title, String url) {
        this.title = title;
        this.url = url;
    }
}

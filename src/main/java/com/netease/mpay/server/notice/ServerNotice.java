package com.netease.mpay.server.notice;

/** Customer service to contact, from the server: how (label) and where (content: a number or a page). */
public class ServerNotice {
    public final String label;
    public final String content;

    public ServerNotice(String label, String content) {
        this.label = label;
        this.content = content;
    }
}

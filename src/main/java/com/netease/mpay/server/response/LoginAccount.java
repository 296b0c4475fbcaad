package com.netease.mpay.server.response;

/** An account signed in on this device: its user id, name and kind (type 1 can be bound, 7 is hidden). */
public class LoginAccount {
    public final String uid;
    public final String name;
    public final int type;

    public LoginAccount(String uid, String name, int type) {
        this.uid = uid;
        this.name = name;
        this.type = type;
    }
}

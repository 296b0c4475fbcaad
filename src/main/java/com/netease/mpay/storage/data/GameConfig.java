package com.netease.mpay.storage.data;

/** A game's configuration of the account screens. */
public class GameConfig {
    public final String gameId;
    public final boolean trackingEnabled;

    public GameConfig(String gameId, boolean trackingEnabled) {
        this.gameId = gameId;
        this.trackingEnabled = trackingEnabled;
    }
}

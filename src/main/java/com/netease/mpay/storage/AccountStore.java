package com.netease.mpay.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.storage.data.GameConfig;

/** What the account screens keep for a game on this device. */
public class AccountStore {
    private final SharedPreferences prefs;
    private final String gameId;

    public AccountStore(Context ctx, String gameId) {
        prefs = ctx.getSharedPreferences("mpay_" + gameId, Context.MODE_PRIVATE);
        this.gameId = gameId;
    }

    public ConfigStore configStore() {
        return new ConfigStore();
    }

    /** The game's configuration: statistics are on unless the game turned them off. */
    public class ConfigStore {
        public GameConfig read() {
            return new GameConfig(gameId, prefs.getBoolean("trackingEnabled", true));
        }
    }
}

package com.netease.mpay.model;

import android.content.Intent;
import android.os.Bundle;

/** The registration page's arguments: those of the page that opens it, and its bind mode. */
public class RegistrationArgs extends FlowModel {
    private final boolean bindMode;

    public RegistrationArgs(ModelArgs args, boolean bindMode, Bundle data) {
        super(args, data);
        this.bindMode = bindMode;
    }

    @Override
    public Intent toIntent() {
        return super.toIntent().putExtra("bindMode", bindMode);
    }
}

package com.tellalio.vodbox;

import android.os.Bundle;

/**
 * The push-event web screen showing the help page bundled in assets.
 */
public class ActivityHelp extends ActivityPushEvent {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("PUSH_URL", "file:///android_asset/help.html");
        super.onCreate(savedInstanceState);
    }
}

package com.pelnedor.android.gcm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.kochava.android.tracker.R;

public class PushPrefsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's preferences come from the resource passed here.
        addPreferencesFromResource(R.anim.kochava_slide_down);
    }
}

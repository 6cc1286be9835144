/*
 * Shows a settings screen built from the push_prefs XML resource, which is loaded when the
 * activity is created.
 */
package com.pelnedor.android.gcm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pelnedor.android.monsterparadise.R;

public class PushPrefsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_prefs);
    }
}

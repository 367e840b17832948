package com.quaverel.aihome;

import android.content.Context;
import android.os.Bundle;

import cs.boantong.common.util.AxyUtils;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // The language that setLanguage stored takes effect when the screen is (re)created.
        super.attachBaseContext(AxyUtils.getLocalizedContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}

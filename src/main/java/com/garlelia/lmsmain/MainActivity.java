/*
 * Starts Cordova's activity, which reads launchUrl, then loads that page into its web view.
 */
package com.garlelia.lmsmain;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl comes from config.xml, read by CordovaActivity.
        loadUrl(launchUrl);
    }
}

/*
 * Starts MainActivity under Robolectric and checks three links in order: the launch page reached
 * the web view, the XeptoPrivacyScreen plugin is registered by that name, and an action sent
 * through the plugin manager comes back as an encoded answer on Cordova's queue.
 */
package com.garlelia.lmsmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garlelia.privacyscreen.XeptoPrivacyScreen;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCordovaWithThePluginReachableThroughTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a protected field of CordovaActivity, so it is read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertEquals("https://localhost/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());

        PluginManager pluginManager = appView.getPluginManager();
        assertTrue(pluginManager.getPlugin("XeptoPrivacyScreen") instanceof XeptoPrivacyScreen);

        // Answers are read by popping this queue, so the bridge mode is pinned to 0 before the
        // action is sent.
        NativeToJsMessageQueue queue = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        queue.setBridgeMode(0);
        pluginManager.exec("XeptoPrivacyScreen", "getLockTaskState", "start1", "[]");
        // endsWith skips the length prefix in front of the encoded answer; state 0 with active
        // false is what nothing pinned reports.
        assertTrue(queue.popAndEncode(false).endsWith(
                "S01 start1 {\"supported\":true,\"state\":0,\"active\":false,\"startedByPlugin\":false}"));
    }
}

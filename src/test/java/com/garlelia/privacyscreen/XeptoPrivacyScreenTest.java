/*
 * Drives the privacy-screen plugin through Cordova's plugin manager in a Robolectric-started
 * MainActivity and checks its effects on the window, the web view and shadowed system services.
 * startApp builds a fresh app before each test; exec sends an action, idles the main looper so
 * posted work runs, and pops the answer off Cordova's queue. Window state is faked through shadows
 * and reflection, and the test only sees a change after the idle that follows it, so the order of
 * faking, idling and asserting matters.
 */
package com.garlelia.privacyscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.garlelia.lmsmain.MainActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;

// Each action goes through Cordova's bridge as a page sends it, in the started app.
@RunWith(RobolectricTestRunner.class)
public class XeptoPrivacyScreenTest {

    /**
     * Cordova's encoding of a success: S, no kept callback (0), status OK (1), callback id cb, and
     * s marking a string payload.
     */
    private static final String OK = "S01 cb sOK";
    /**
     * The script the plugin has the web view load on focus loss; lastLoadedUrl equals it only when
     * the event was sent.
     */
    private static final String FOCUS_LOST = "javascript:window.dispatchEvent(new CustomEvent('xeptoprivacyscreenfocuslost',{detail:{source:'android'}}));";

    /**
     * Set fresh by startApp before each test and shared by the helpers below.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaWebView appView;
    private NativeToJsMessageQueue queue;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        appView = ReflectionHelpers.getField(activity, "appView");
        queue = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        queue.setBridgeMode(0);
    }

    /** Sends an action, runs what is due on the main looper and returns Cordova's answer. */
    private String exec(String action) {
        appView.getPluginManager().exec("XeptoPrivacyScreen", action, "cb", "[]");
        // A zero idle runs only tasks already due, so a delayed answer such as requestLockTask's
        // stays off the queue.
        idle(Duration.ZERO);
        return answer();
    }

    /** The page's next message from Cordova, without its length prefix. */
    private String answer() {
        String message = queue.popAndEncode(false);
        // popAndEncode gives null when nothing is queued; otherwise the text up to the first space
        // is the length prefix, so "10 S01 cb sOK" becomes "S01 cb sOK".
        return message == null ? null : message.substring(message.indexOf(' ') + 1);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void setLockTaskState(int state) {
        // Sets the state the shadowed ActivityManager reports, as if pinning began or ended
        // outside the plugin.
        shadowOf(activity.getSystemService(ActivityManager.class)).setLockTaskModeState(state);
    }

    private String lockTaskState(int state, boolean startedByPlugin) {
        // active is derived as state != 0, so lockTaskState(2, false) expects state 2 with active
        // true.
        return "S01 cb {\"supported\":true,\"state\":" + state + ",\"active\":" + (state != 0)
                + ",\"startedByPlugin\":" + startedByPlugin + "}";
    }

    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private boolean overlayShown() {
        ArrayList<View> found = new ArrayList<>();
        // Matches the overlay by its exact text, so changing that text breaks these checks.
        activity.getWindow().getDecorView().findViewsWithText(found, "Screen disabled in this window mode", View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private void focusChanged(boolean hasFocus) {
        // dispatchOnWindowFocusChange is hidden, so it is called by reflection; it runs the focus
        // listeners on the decor view's tree observer.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewTreeObserver(),
                "dispatchOnWindowFocusChange", ClassParameter.from(boolean.class, hasFocus));
        idle(Duration.ZERO);
    }

    private String lastLoadedUrl() {
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    private void windowSize(int width, int height) {
        // The bounds change in place with no configuration callback; only the 500 ms idle after it
        // lets the overlay follow.
        activity.getResources().getConfiguration().windowConfiguration.setBounds(new Rect(0, 0, width, height));
        idle(Duration.ofMillis(500));
    }

    @Test
    public void enableAndDisableSetAndClearFlagSecure() {
        assertEquals(OK, exec("enable"));
        assertTrue(secure());
        assertEquals(OK, exec("disable"));
        assertFalse(secure());
    }

    @Test
    public void focusLossIsSentOnlyWhileEnabledAndAtMostEveryTwoSeconds() throws InterruptedException {
        // Focus lost while disabled and focus gained while enabled must both leave the launch page
        // as the last load.
        exec("enable");
        exec("disable");
        focusChanged(false);
        exec("enable");
        focusChanged(true);
        assertEquals("https://localhost/index.html", lastLoadedUrl());

        focusChanged(false);
        assertEquals(FOCUS_LOST, lastLoadedUrl());
        ((WebView) appView.getView()).loadUrl("about:blank");
        // Loading about:blank marked the moment, so a loss right after the first that stays
        // about:blank shows it was held back.
        focusChanged(false);
        assertEquals("about:blank", lastLoadedUrl());
        // Real time is slept rather than looper time idled; after two seconds the next loss is
        // sent again.
        Thread.sleep(2000);
        focusChanged(false);
        assertEquals(FOCUS_LOST, lastLoadedUrl());
    }

    @Test
    public void overlayCoversRestrictedWindowModesWhileEnabled() {
        shadowOf(activity).setInMultiWindowMode(true);
        exec("enable");
        assertTrue(overlayShown());
        shadowOf(activity).setInMultiWindowMode(false);
        idle(Duration.ofMillis(500));
        assertFalse(overlayShown());

        // Width 271 is one under 272 and height 399 one under 400, each enough to show the
        // overlay; 272 by 400 clears it.
        windowSize(271, 470);
        assertTrue(overlayShown());
        windowSize(320, 399);
        assertTrue(overlayShown());
        windowSize(272, 400);
        assertFalse(overlayShown());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        // Before API 30: an open 200 px soft keyboard ends the visible display frame above it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(270);
        // The 270 px display height is under the 400 px limit, yet no overlay appears.
        idle(Duration.ofMillis(500));
        assertFalse(overlayShown());

        activity.enterPictureInPictureMode();
        idle(Duration.ofMillis(500));
        assertTrue(overlayShown());
        // Disable removes the overlay at once, with no idle.
        exec("disable");
        assertFalse(overlayShown());
    }

    @Test
    public void pauseStopsTheChecksAndResumeAndDestroyActOnTheOverlay() {
        exec("enable");
        controller.pause();
        shadowOf(activity).setInMultiWindowMode(true);
        // While paused, a second of idling does not react to multi-window mode.
        idle(Duration.ofSeconds(1));
        assertFalse(overlayShown());
        controller.resume();
        // Resume shows the overlay with no idle in between, and destroy removes it.
        assertTrue(overlayShown());
        controller.pause().stop().destroy();
        assertFalse(overlayShown());
    }

    @Test
    public void lockTaskStateIsReported() {
        setLockTaskState(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertEquals(lockTaskState(2, false), exec("getLockTaskState"));
    }

    @Test
    public void requestLockTaskAnswersAfterTheDelayAndClaimsOnlyItsOwnPin() {
        exec("requestLockTask");
        // Nothing arrives at 1499 ms; the answer comes at exactly 1500 ms, state 1 with
        // startedByPlugin true.
        idle(Duration.ofMillis(1499));
        assertNull(answer());
        idle(Duration.ofMillis(1));
        assertEquals(lockTaskState(1, true), answer());

        exec("releaseLockTask");
        // With the task already locked from outside, a request reports state 1 but does not claim
        // it.
        setLockTaskState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        exec("requestLockTask");
        idle(Duration.ofMillis(1500));
        assertEquals(lockTaskState(1, false), answer());
    }

    @Test
    public void releaseLockTaskUnpinsAndAlwaysClearsStartedByPlugin() {
        exec("requestLockTask");
        idle(Duration.ofMillis(1500));
        answer();
        assertEquals(OK, exec("releaseLockTask"));
        assertEquals(lockTaskState(0, false), exec("getLockTaskState"));

        exec("requestLockTask");
        idle(Duration.ofMillis(1500));
        // Even when the pin already ended outside the plugin, release still clears
        // startedByPlugin.
        setLockTaskState(ActivityManager.LOCK_TASK_MODE_NONE);
        exec("releaseLockTask");
        assertEquals(lockTaskState(0, false), exec("getLockTaskState"));
    }

    @Test
    public void openLockTaskSettingsStartsSecuritySettings() {
        assertEquals(OK, exec("openLockTaskSettings"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unknownActionIsAnsweredInvalid() {
        // F07 is a failure with Cordova's invalid-action status, carrying its default message.
        assertEquals("F07 cb sInvalid action", exec("nope"));
    }
}

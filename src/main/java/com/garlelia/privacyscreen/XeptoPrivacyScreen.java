/*
 * Acts as a Cordova plugin that, on request from the page, sets FLAG_SECURE on the activity
 * window, reports focus loss back to the page as a DOM event, and covers the content with a black
 * overlay while the activity is in multi-window, picture-in-picture or a shrunken window. It also
 * starts, stops and reports Android screen pinning (lock task). execute routes each action string
 * to a handler that does its window work on the UI thread and answers through the callback.
 * secureScreenEnabled is the shared switch read by the focus listener, the periodic window-mode
 * check and onResume. The pinning result combines the system's lock-task mode with a flag
 * recording whether this plugin's own request turned pinning on.
 */
package com.garlelia.privacyscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XeptoPrivacyScreen extends CordovaPlugin {

    /**
     * Pinning state is read this long after startLockTask rather than right after the call.
     */
    private static final long LOCK_TASK_REQUEST_CHECK_DELAY_MS = 1500;
    private static final long MULTI_WINDOW_CHECK_INTERVAL_MS = 500;
    /**
     * Width or height under 85% of the full size counts as small; a 1080 x 1200 window on a 1080 x
     * 2400 maximum gives a height ratio of 0.5, so the overlay is shown.
     */
    private static final float MIN_VISIBLE_DISPLAY_RATIO = 0.85f;

    /**
     * Written on the UI thread in setSecureScreen; the focus listener, the polling runnable and
     * onResume all read it.
     */
    private boolean secureScreenEnabled = false;
    /**
     * Set only when a request moves pinning from inactive to active, cleared by any release call,
     * and reported as startedByPlugin.
     */
    private boolean lockTaskStartedByPlugin = false;
    /**
     * Keeps the focus listener from being added twice or removed when it was never added.
     */
    private boolean windowFocusListenerRegistered = false;
    /**
     * Starting at 0 lets the first focus-lost event always pass the two-second throttle.
     */
    private long lastFocusLostEventMs = 0;
    /**
     * Non-null exactly while an overlay built by showMultiWindowOverlay exists; overlayMessage is
     * set and cleared with it.
     */
    private FrameLayout multiWindowOverlay;
    private TextView overlayMessage;

    /**
     * Bound to the main looper so the polling and the delayed pinning check run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only loss of focus matters; regaining focus is ignored.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusChangeListener = hasFocus -> {
        if (!hasFocus) dispatchFocusLostEvent();
    };
    // Re-checks the window mode periodically while the secure screen is enabled.
    private final Runnable multiWindowCheck = new Runnable() {
        @Override
        public void run() {
            updateMultiWindowOverlay();
            // Once secure mode is off the chain stops at this run, after one last update that
            // removes the overlay.
            if (secureScreenEnabled) {
                handler.postDelayed(this, MULTI_WINDOW_CHECK_INTERVAL_MS);
            }
        }
    };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("enable".equals(action)) {
            setSecureScreen(true, callbackContext);
            return true;
        }

        if ("disable".equals(action)) {
            setSecureScreen(false, callbackContext);
            return true;
        }

        if ("getLockTaskState".equals(action)) {
            getLockTaskState(callbackContext);
            return true;
        }

        if ("requestLockTask".equals(action)) {
            requestLockTask(callbackContext);
            return true;
        }

        if ("releaseLockTask".equals(action)) {
            releaseLockTask(callbackContext);
            return true;
        }

        if ("openLockTaskSettings".equals(action)) {
            openLockTaskSettings(callbackContext);
            return true;
        }

        return false;
    }

    private void setSecureScreen(final boolean enabled, final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(() -> {
            try {
                // Set before the tracking and overlay calls because updateMultiWindowOverlay and
                // dispatchFocusLostEvent read it; left false, the first update would only remove
                // the overlay.
                secureScreenEnabled = enabled;
                Window window = activity.getWindow();
                if (enabled) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    startWindowFocusTracking();
                    startMultiWindowProtection();
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    stopWindowFocusTracking();
                    stopMultiWindowProtection();
                }
                // Success is sent only after the flag and trackers have been changed on the UI
                // thread.
                callbackContext.success();
            } catch (Exception error) {
                callbackContext.error(error.getMessage() != null ? error.getMessage() : "Unable to change secure-screen state");
            }
        });
    }

    private void getLockTaskState(CallbackContext callbackContext) {
        try {
            // Read synchronously on the thread execute was called on.
            callbackContext.success(createLockTaskState());
        } catch (JSONException error) {
            callbackContext.error(error.getMessage());
        }
    }

    private void requestLockTask(final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        if (activity == null) {
            callbackContext.error("Screen pinning is not supported on this device");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // Captured before starting so pinning that was already on is not credited to this
                // plugin.
                final boolean initiallyActive = isLockTaskActive();
                activity.startLockTask();
                handler.postDelayed(() -> {
                    try {
                        if (!initiallyActive && isLockTaskActive()) {
                            lockTaskStartedByPlugin = true;
                        }
                        // Success is sent even if pinning did not start; the caller must check the
                        // active field of the state.
                        callbackContext.success(createLockTaskState());
                    } catch (JSONException error) {
                        callbackContext.error(error.getMessage());
                    }
                }, LOCK_TASK_REQUEST_CHECK_DELAY_MS);
            } catch (Exception error) {
                callbackContext.error(error.getMessage() != null ? error.getMessage() : "Unable to start screen pinning");
            }
        });
    }

    private void releaseLockTask(final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        // With no activity there is nothing to release, so success is reported.
        if (activity == null) {
            callbackContext.success();
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                if (isLockTaskActive()) {
                    // stopLockTask is called only when some lock-task mode is active.
                    activity.stopLockTask();
                }
                // Cleared whether or not pinning was active, so the flag never outlives a release
                // call.
                lockTaskStartedByPlugin = false;
                callbackContext.success();
            } catch (Exception error) {
                callbackContext.error(error.getMessage() != null ? error.getMessage() : "Unable to stop screen pinning");
            }
        });
    }

    private void openLockTaskSettings(CallbackContext callbackContext) {
        Activity activity = cordova.getActivity();
        if (activity == null) {
            callbackContext.error("Activity is not available");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                // The settings screen opens in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                callbackContext.success();
            } catch (Exception error) {
                callbackContext.error(error.getMessage() != null ? error.getMessage() : "Unable to open security settings");
            }
        });
    }

    private JSONObject createLockTaskState() throws JSONException {
        int state = getLockTaskModeState();
        JSONObject result = new JSONObject();
        // supported is always true here; active is true for any mode other than NONE, and state is
        // the raw ActivityManager mode value.
        result.put("supported", true);
        result.put("state", state);
        result.put("active", state != ActivityManager.LOCK_TASK_MODE_NONE);
        result.put("startedByPlugin", lockTaskStartedByPlugin);
        return result;
    }

    private boolean isLockTaskActive() {
        return getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    private int getLockTaskModeState() {
        Activity activity = cordova.getActivity();
        // With no activity or no service the mode falls back to NONE, so callers treat pinning as
        // inactive.
        if (activity == null) return ActivityManager.LOCK_TASK_MODE_NONE;
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        return activityManager != null
                ? activityManager.getLockTaskModeState()
                : ActivityManager.LOCK_TASK_MODE_NONE;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Polling restarts only in secure mode; onPause stopped it, so no checks run while paused.
        if (!secureScreenEnabled) return;
        cordova.getActivity().runOnUiThread(this::startMultiWindowProtection);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Only the polling stops; any overlay and FLAG_SECURE stay as they were.
        handler.removeCallbacks(multiWindowCheck);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = cordova.getActivity();
        if (activity == null) return;
        // Overlay removal must happen on the UI thread that owns the view.
        activity.runOnUiThread(this::stopMultiWindowProtection);
    }

    private void startWindowFocusTracking() {
        if (windowFocusListenerRegistered) return;
        Activity activity = cordova.getActivity();
        if (activity == null) return;
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnWindowFocusChangeListener(windowFocusChangeListener);
        windowFocusListenerRegistered = true;
    }

    private void stopWindowFocusTracking() {
        if (!windowFocusListenerRegistered) return;
        Activity activity = cordova.getActivity();
        if (activity != null) {
            ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
            // A dead observer cannot be used, so removal is skipped, yet the flag is still cleared
            // so a later enable registers afresh.
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnWindowFocusChangeListener(windowFocusChangeListener);
            }
        }
        windowFocusListenerRegistered = false;
    }

    private void dispatchFocusLostEvent() {
        // Focus events arriving after disable are dropped.
        if (!secureScreenEnabled) return;

        // Send at most one focus-lost event every two seconds.
        long now = System.currentTimeMillis();
        // Loss at 10,000 ms then at 11,500 ms: the gap of 1,500 is under 2000, so the second is
        // dropped; one at 12,100 ms passes.
        if (now - lastFocusLostEventMs < 2000) return;
        lastFocusLostEventMs = now;

        // Runs script in the WebView so page listeners receive a CustomEvent by this name with
        // detail.source set to android.
        cordova.getActivity().runOnUiThread(() -> webView.loadUrl(
                "javascript:window.dispatchEvent(new CustomEvent('xeptoprivacyscreenfocuslost',{detail:{source:'android'}}));"
        ));
    }

    private void startMultiWindowProtection() {
        // Removing any pending check first keeps a single polling chain even when enable and
        // onResume both start protection.
        handler.removeCallbacks(multiWindowCheck);
        // Checks at once so the overlay appears without waiting one interval.
        updateMultiWindowOverlay();
        handler.postDelayed(multiWindowCheck, MULTI_WINDOW_CHECK_INTERVAL_MS);
    }

    private void stopMultiWindowProtection() {
        handler.removeCallbacks(multiWindowCheck);
        removeMultiWindowOverlay();
    }

    private void updateMultiWindowOverlay() {
        // If either condition fails the overlay is removed.
        if (secureScreenEnabled && isWindowModeRestricted()) {
            showMultiWindowOverlay("Screen disabled in this window mode");
        } else {
            removeMultiWindowOverlay();
        }
    }

    private boolean isWindowModeRestricted() {
        // Any one of the three modes is enough to restrict the screen.
        return isInMultiWindowMode() || isInPictureInPictureMode() || isInSmallWindowMode();
    }

    private boolean isInMultiWindowMode() {
        Activity activity = cordova.getActivity();
        return activity != null
                && activity.isInMultiWindowMode();
    }

    private boolean isInPictureInPictureMode() {
        Activity activity = cordova.getActivity();
        return activity != null
                && activity.isInPictureInPictureMode();
    }

    private boolean isInSmallWindowMode() {
        Activity activity = cordova.getActivity();
        if (activity == null) return false;

        // API 30 and later compare the current window bounds with the largest bounds the window
        // could take.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = activity.getWindowManager();
            Rect currentBounds = windowManager.getCurrentWindowMetrics().getBounds();
            Rect maximumBounds = windowManager.getMaximumWindowMetrics().getBounds();
            // A zero or negative maximum would make the ratios meaningless, so the window is
            // treated as not small.
            if (maximumBounds.width() <= 0 || maximumBounds.height() <= 0) return false;
            float widthRatio = (float) currentBounds.width() / maximumBounds.width();
            float heightRatio = (float) currentBounds.height() / maximumBounds.height();
            return widthRatio < MIN_VISIBLE_DISPLAY_RATIO || heightRatio < MIN_VISIBLE_DISPLAY_RATIO;
        }

        // Before API 30 the window's own size, that of its decor view, is compared with the full
        // physical display size; an open soft keyboard covers part of the window but does not
        // shrink it.
        View decorView = activity.getWindow().getDecorView();
        Point realSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
        // Same guard as above against an empty display size.
        if (realSize.x <= 0 || realSize.y <= 0) return false;
        float widthRatio = (float) decorView.getWidth() / realSize.x;
        float heightRatio = (float) decorView.getHeight() / realSize.y;
        return widthRatio < MIN_VISIBLE_DISPLAY_RATIO || heightRatio < MIN_VISIBLE_DISPLAY_RATIO;
    }

    private void showMultiWindowOverlay(String message) {
        Activity activity = cordova.getActivity();
        if (activity == null) return;

        // An existing overlay is reused with only its text updated, so a second view is never
        // stacked.
        if (multiWindowOverlay != null) {
            overlayMessage.setText(message);
            return;
        }

        multiWindowOverlay = new FrameLayout(activity);
        multiWindowOverlay.setBackgroundColor(Color.BLACK);
        // Clickable and focusable so touches and focus land on the overlay rather than the content
        // beneath it.
        multiWindowOverlay.setClickable(true);
        multiWindowOverlay.setFocusable(true);
        // Only the overlay frame itself is excluded from accessibility; its text view keeps
        // default importance.
        multiWindowOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        LinearLayout container = new LinearLayout(activity);
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, while setTextSize below uses scaled pixels.
        container.setPadding(32, 32, 32, 32);

        overlayMessage = new TextView(activity);
        overlayMessage.setText(message);
        overlayMessage.setTextColor(Color.WHITE);
        overlayMessage.setTextSize(20);
        overlayMessage.setGravity(Gravity.CENTER);
        overlayMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        overlayMessage.setSingleLine(false);
        container.addView(overlayMessage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        multiWindowOverlay.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added as extra content after the existing views, so it draws above them and fills the
        // content area.
        activity.addContentView(multiWindowOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void removeMultiWindowOverlay() {
        if (multiWindowOverlay == null) return;
        // The parent may already be gone; the fields are cleared regardless so the next show
        // builds a fresh overlay.
        ViewGroup parent = (ViewGroup) multiWindowOverlay.getParent();
        if (parent != null) parent.removeView(multiWindowOverlay);
        multiWindowOverlay = null;
        overlayMessage = null;
    }
}

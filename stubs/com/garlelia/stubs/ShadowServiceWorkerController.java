// Host stand-in, not the app's code: Robolectric has no shadow for the WebView's
// ServiceWorkerController, whose real getInstance() needs the WebView's native provider. This one
// hands Cordova's SystemWebViewClient a controller; no service worker runs on this host, so no
// request ever reaches the client it is given.
package com.garlelia.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Nothing asks for the settings; there is no WebView to hold them.
            return null;
        }

        // The client is dropped here, unlike Android, where the controller keeps it to receive
        // service workers' requests.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}

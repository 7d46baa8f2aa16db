/*
 * Host stand-in (a Robolectric shadow) for the browser engine behind WebView: Robolectric never
 * finishes a page load by itself, so each loaded page reports onPageFinished once the main looper
 * runs, as a real engine would. Drawing stays Robolectric's.
 */
package com.dalmetro.weighing.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}

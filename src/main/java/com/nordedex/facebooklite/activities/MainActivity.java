/*
 * Opens a WebView as the whole screen and loads either the link carried by a VIEW intent or the
 * base URL. It saves the WebView's user agent for the background check, then registers the
 * periodic notification check again on every launch. Stopping before enabling means repeated
 * launches leave one scheduled check, as MainActivityTest asserts.
 */
package com.nordedex.facebooklite.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordedex.facebooklite.notification.CheckNotificationTask;
import com.nordedex.facebooklite.notification.WorkManagerUtils;

import java.util.concurrent.TimeUnit;

/**
 * Shows the mobile site in a WebView, or the link of a tapped notification, and starts the
 * periodic notification checks.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Keeps pages, and so their cookies, in the app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        Intent intent = getIntent();
        // Only a VIEW intent that has data takes its link, so a launcher start, or a VIEW intent
        // without a URI, falls back to the base URL.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            webView.loadUrl(intent.getData().toString());
        } else {
            webView.loadUrl(CheckNotificationTask.BASE_URL);
        }

        // NotificationWorker fetches with the WebView's user agent.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("webview_user_agent", webView.getSettings().getUserAgentString()).apply();

        // A new launch replaces the earlier request rather than adding one.
        WorkManagerUtils.get().stopListenNotification();
        // 15 minutes is 900000 ms, which fits in an int; the cast would lose data only for periods
        // past about 24.8 days (2147483647 ms).
        WorkManagerUtils.get().enableListenNotification((int) TimeUnit.MINUTES.toMillis(15));
    }
}

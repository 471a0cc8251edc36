/*
 * Robolectric tests of MainActivity's start: which URL the WebView loads, that the user agent
 * reaches the default preferences, and that the periodic check is enqueued once and cancelled by
 * stopListenNotification. startWorkManager and works are public static because
 * NotificationCheckTest needs the same fresh WorkManager and the same tag lookup. Each test begins
 * from a cleared WorkManager, so works counted in one test never carry over into the next.
 */
package com.nordedex.facebooklite.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.nordedex.facebooklite.notification.CheckNotificationTask;
import com.nordedex.facebooklite.notification.WorkManagerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts WorkManager through its manifest provider, as the app's start does. Its instance lives in static
     * fields that outlast each test's application, so they are cleared first.
     */
    public static void startWorkManager() throws Exception {
        // Both statics are nulled; leaving either set would keep the previous test's manager in
        // place of the one the provider is about to create.
        for (String instance : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(instance);
            // The fields are private, so access checks are lifted, and set takes a null target
            // because the fields are static.
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
    }

    /** The works tagged "1" that are in the given state. */
    public static List<WorkInfo> works(WorkInfo.State state) throws Exception {
        // The check's work is found by its tag "1"; get() blocks on WorkManager's future until the
        // query ends.
        List<WorkInfo> works = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("1").get();
        return works.stream().filter(work -> work.getState() == state).collect(Collectors.toList());
    }

    private static WebView webView(MainActivity activity) {
        // setContentView makes the WebView the only child of the android.R.id.content frame, so
        // child 0 is that WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Before
    public void setUp() throws Exception {
        startWorkManager();
    }

    @Test
    public void startLoadsTheSiteStoresTheUserAgentAndEnqueuesOneCheck() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(CheckNotificationTask.BASE_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(webView(activity).getSettings().getUserAgentString(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("webview_user_agent", null));
        assertEquals(1, works(WorkInfo.State.ENQUEUED).size());

        // A second launch runs stop and then enable again; the ENQUEUED count staying at 1 shows
        // that launches do not pile up checks.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, works(WorkInfo.State.ENQUEUED).size());
    }

    @Test
    public void aTappedNotificationOpensItsLink() {
        String link = CheckNotificationTask.BASE_URL + "/story.php?id=7";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals(link, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void stopCancelsTheChecks() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // After stop the one check moves from ENQUEUED to CANCELLED and still shows up in the tag
        // query, so both counts are asserted.
        WorkManagerUtils.get().stopListenNotification();

        assertEquals(0, works(WorkInfo.State.ENQUEUED).size());
        assertEquals(1, works(WorkInfo.State.CANCELLED).size());
    }
}

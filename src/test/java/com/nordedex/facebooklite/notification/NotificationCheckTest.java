/*
 * Drives the periodic check end to end: MainActivity enqueues it, the test starts the work at
 * once, waits for its AsyncTask and for WorkManager to leave RUNNING, then inspects notifications,
 * toasts, preferences and the request the server saw. HTTPS traffic goes through a MockWebServer
 * acting as a proxy, which answers CONNECT with a tunnel that then switches to TLS. The default
 * SSLContext trusts the server's own certificate for the page's host. pageRequest is volatile
 * because the server's thread writes it and the test thread reads it.
 */
package com.nordedex.facebooklite.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.nordedex.facebooklite.R;
import com.nordedex.facebooklite.activities.MainActivity;
import com.nordedex.facebooklite.activities.MainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Runs the periodic check as the app joins it, against the site's stand-in: a MockWebServer reached as
 * an HTTPS proxy tunnel, with a certificate for the notifications page's host.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCheckTest {

    /**
     * Only the third link is expected to come through as the notification, with its text ending
     * before the time span, giving "Ann liked your photo. ".
     */
    private static final String PAGE = "<a class=\"touchable _19no\" href=\"/ad\">Sponsored</a>"
            + "<a class=\"touchable button\" href=\"/all\">See all</a>"
            + "<a class=\"touchable\" href=\"/story.php?id=7\">Ann liked your photo. <span class=\"mfss fcg\">5 minutes ago</span></a>";

    private final MockWebServer site = new MockWebServer();
    private volatile RecordedRequest pageRequest;
    private Application app;
    private SharedPreferences preferences;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // The certificate names the host the page is fetched from, so hostname checks pass
        // although the bytes come from 127.0.0.1.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("touch.facebook.com").build();
        // The true flag makes the server read a plain CONNECT first and only then start TLS on the
        // same socket.
        site.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        MockResponse tunnel = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return tunnel;
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // CONNECT only opens the tunnel; any other request is the page fetch itself, kept
                // for the header checks.
                if (request.getMethod().equals("CONNECT")) {
                    return tunnel;
                }
                pageRequest = request;
                return new MockResponse().setBody(PAGE);
            }
        });
        site.start();
        // Java's default proxy selector reads these properties for https URLs, sending the fetch
        // to the server on the loopback address.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(site.getPort()));
        // Replacing the default SSLContext lets the fetch trust the held certificate; without it
        // the TLS handshake would fail.
        SSLContext.setDefault(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslContext());

        MainActivityTest.startWorkManager();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        site.shutdown();
    }

    /**
     * Enqueues the check as MainActivity does, then runs it as the JobScheduler would, until its task and the
     * work end. Returns the work as WorkManager leaves it.
     */
    private WorkInfo runCheck() throws Exception {
        // setup() runs onCreate, which enqueues the check and stores the user agent the fetch will
        // send.
        Robolectric.buildActivity(MainActivity.class).setup();
        String id = MainActivityTest.works(WorkInfo.State.ENQUEUED).get(0).getId().toString();
        // The check's task runs on AsyncTask's shared pool, so a rise in its completed count marks
        // the task's end; the count is read before starting so earlier tasks are not mistaken for
        // it.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = tasks.getCompletedTaskCount();

        // startWork runs the enqueued work now instead of waiting for its period.
        WorkManagerImpl.getInstance(app).startWork(id);

        long deadline = System.currentTimeMillis() + 30000;
        // Idling the main looper in the loop runs what the task posts to the main thread, such as
        // the toast; the 30 s deadline stops a hung task from blocking the test forever.
        while (tasks.getCompletedTaskCount() == done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the check's task did not end", tasks.getCompletedTaskCount() > done);
        // One more idle runs what the task posted as it ended, before WorkManager's state is
        // polled.
        shadowOf(Looper.getMainLooper()).idle();
        WorkInfo work;
        do {
            Thread.sleep(20);
            work = WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(id)).get();
        } while (work.getState() == WorkInfo.State.RUNNING && System.currentTimeMillis() < deadline);
        return work;
    }

    @Test
    public void aNewNotificationIsPostedWithItsLink() throws Exception {
        // A c_user cookie for the base URL is what this test treats as logged in, and it expects
        // that cookie in the page request's Cookie header.
        CookieManager.getInstance().setCookie(CheckNotificationTask.BASE_URL, "c_user=1");

        WorkInfo work = runCheck();

        // A run that is done waits for its next period, not for a retry's backoff.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(0, work.getRunAttemptCount());
        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app.getString(R.string.app_name) + ": " + app.getString(R.string.notifications_setting_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ann liked your photo. ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(CheckNotificationTask.BASE_URL + "/story.php?id=7", tap.getDataString());
        // The saved text is what a later run compares against, so the same page does not post the
        // notification again.
        assertEquals("Ann liked your photo. ", preferences.getString("last_notification_text", null));
        assertEquals("c_user=1", pageRequest.getHeader("Cookie"));
        assertEquals(preferences.getString("webview_user_agent", null), pageRequest.getHeader("User-Agent"));

        notificationManager.cancelAll();
        // cancelAll empties the posted list first, so any notification seen afterwards could only
        // come from this second run.
        runCheck();

        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void withoutALoginOneToastAndNoNotification() throws Exception {
        // With no cookies the check is not logged in; passing null skips the removal callback.
        CookieManager.getInstance().removeAllCookies(null);

        runCheck();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_facebook_noconnection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        // pageRequest stays null because the check stops before fetching, and CONNECT requests are
        // never recorded.
        assertEquals(null, pageRequest);
    }
}

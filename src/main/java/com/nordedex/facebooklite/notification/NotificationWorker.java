/*
 * Runs a periodic background check that fetches the newest notification and posts it as an Android
 * system notification. Each doWork builds a CheckNotificationTask from the shared preferences, a
 * user agent and a listener. The task calls back to sync cookies before fetching, to show a toast
 * when the cookie header cannot be built, and to post a notification when the fetched text differs
 * from the stored one. notifier builds that notification on the lite_channel_01 channel, and
 * tapping it opens MainActivity with the notification's URL.
 */
package com.nordedex.facebooklite.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nordedex.facebooklite.R;
import com.nordedex.facebooklite.activities.MainActivity;
import com.nordedex.facebooklite.utils.DebugLog;

public class NotificationWorker extends Worker {
    private final String TAG = this.getClass().getSimpleName();
    private SharedPreferences preferences;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        DebugLog.e(TAG,"----Notification Worker-----");
        // The task gets this same store, so the task's last text and status and this class's
        // vibration and user agent settings all live in the default preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @SuppressLint("WrongThread")
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        DebugLog.e(TAG,"----start doWork-----");
        // Uses the stored WebView user agent when present and otherwise the JVM's http.agent
        // property, so requests look like the app's browser.
        CheckNotificationTask checkNotificationTask = new CheckNotificationTask( preferences,
        preferences.getString("webview_user_agent", System.getProperty("http.agent")),
        new CheckNotificationTask.OnListen() {
                    @Override
                    public void onError() {
                        DebugLog.e(TAG,"syncProblemToast");
                        syncProblemToast();
                    }

                    @Override
                    public void onSyncCookies() {
                        DebugLog.e(TAG,"syncCookies");
                        syncCookies();
                    }

                    @Override
                    public void showNotification(String message, String url) {
                        DebugLog.e(TAG,"showNotification");
                        notifier(message,url);
                    }
                });
        // The check runs on the thread pool executor, so doWork returns success as soon as the
        // task starts, whatever the fetch later yields.
        checkNotificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        return ListenableWorker.Result.success();
    }
    private  void syncProblemToast() {
        // onError is reached from the task's background fetch, and a Toast needs a Looper thread,
        // so the toast is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(getApplicationContext(), getApplicationContext().getString( R.string.error_facebook_noconnection),
                Toast.LENGTH_SHORT).show());
    }
    private  void syncCookies(){
        // The task reads cookies through CookieManager right after this callback; below Lollipop
        // they are pushed through CookieSyncManager first, and later releases need no step here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop cookies have to be synced through CookieSyncManager
            CookieSyncManager.createInstance(getApplicationContext());
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Called from the task's onPostExecute, so it runs on the main thread once per new
     * notification text.
     */
    private void notifier(String message, String url) {

/**
 * We obtain and init the {@link NotificationManager}.
 */
NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService( Context.NOTIFICATION_SERVICE);


/**
 * Prepare the notification channel.
 */
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    CharSequence name = "Facebook notifications";

    // The id must equal the one given to the builder below; from Oreo on, a notification whose
    // channel does not exist is not shown.
    NotificationChannel channel = new NotificationChannel("lite_channel_01", name, NotificationManager.IMPORTANCE_DEFAULT);
    if (mNotificationManager != null)
        mNotificationManager.createNotificationChannel(channel);
}

String contentTitle = getApplicationContext().getString( R.string.app_name) + ": " + getApplicationContext().getString( R.string.notifications_setting_title);

NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "lite_channel_01")
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(contentTitle)
        .setContentText(message)
        .setTicker(message)
        .setWhen(System.currentTimeMillis())
        .setAutoCancel(true);

/**
 * Add default system notification sound as sound to notification.
 */
Uri ringtoneUri = Uri.parse("content://settings/system/notification_sound");
mBuilder.setSound(ringtoneUri);

/**
 * Add vibration if it's enabled in the settings.
 */
if (preferences.getBoolean("notifications_vibration", true)) {
    // A vibration pattern starts with a delay: this waits 500 ms, then vibrates 500 ms; the single
    // 0 means no delay and no vibration.
    mBuilder.setVibrate(new long[]{500, 500});
} else {
    mBuilder.setVibrate(new long[]{0});
}


Resources resources = getApplicationContext().getResources();
// The LED on and off durations are platform integers looked up by name in the android package and
// read by their resolved ids.
Resources systemResources = Resources.getSystem();

/**
 * Setup notifications LED light. Some phones do not support it.
 */
mBuilder.setLights(Color.CYAN,
        resources.getInteger(systemResources.getIdentifier("config_defaultNotificationLedOn", "integer", "android")),
        resources.getInteger(systemResources.getIdentifier("config_defaultNotificationLedOff", "integer", "android")));

mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

// Creates an Intent for the Activity
Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
// Opens the notification's URL in the Activity
notifyIntent.setAction(Intent.ACTION_VIEW);
// The URL is the mobile site base plus the link's href, and MainActivity receives it as
// ACTION_VIEW data.
notifyIntent.setData(Uri.parse(url));

// Creates the back stack builder
TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

/**
 *  Adds the back stack for the Intent(but not the Intent itself)
 */
stackBuilder.addParentStack(MainActivity.class);

/**
 * Adds the Intent that starts the Activity to the top of the stack
 */
stackBuilder.addNextIntent(notifyIntent);
// Request code 0 with FLAG_UPDATE_CURRENT; intents that differ only in their data URL still count
// as distinct PendingIntents.
PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
mBuilder.setContentIntent(resultPendingIntent);

/**
 * Make notification disappear (disable ongoing).
 */
mBuilder.setOngoing(false);

/**
 * Show notification.
 */
Notification note = mBuilder.build();
// Added to the built notification's flags so the LED color and timing set above are used.
note.flags |= Notification.FLAG_SHOW_LIGHTS;
// For example, 1,700,000,050,000 ms gives id 17,000,000; any notification posted within the same
// 100-second window gets the same id and replaces this one.
if (mNotificationManager != null) {
    /**
     * Use current time in units of 100 seconds as notification ID.
     */
    mNotificationManager.notify((int) (System.currentTimeMillis() / 100000), note);
}
    }

}

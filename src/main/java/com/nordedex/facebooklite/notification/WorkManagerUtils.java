/*
 * Starts and stops the periodic notification check. Enabling enqueues a NotificationWorker
 * periodic request tagged "1", and stopping cancels every request carrying that tag.
 */
package com.nordedex.facebooklite.notification;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.nordedex.facebooklite.utils.DebugLog;

import java.util.concurrent.TimeUnit;

public class WorkManagerUtils {

    /**
     * Lazily created single instance returned by get.
     */
    private static WorkManagerUtils utils;

    public static WorkManagerUtils get() {
        if (utils == null) {
            utils = new WorkManagerUtils();
        }
        return utils;
    }

    public void enableListenNotification(int time) {

        DebugLog.e("alex","----start listen----");
        // The period is in milliseconds, and WorkManager raises any period below its 15-minute
        // minimum to that minimum.
        PeriodicWorkRequest.Builder notiWorkBuilder = new PeriodicWorkRequest.Builder(NotificationWorker.class, time, TimeUnit.MILLISECONDS);
        notiWorkBuilder.addTag("1");
        PeriodicWorkRequest notiWork = notiWorkBuilder.build();
        WorkManager.getInstance().enqueue(notiWork);
    }

    public void stopListenNotification() {
        DebugLog.e("alex","----stop listen----");
        WorkManager.getInstance().cancelAllWorkByTag("1");
    }

}

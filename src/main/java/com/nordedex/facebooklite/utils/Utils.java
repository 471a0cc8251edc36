/*
 * Gives a view error feedback: a 250 ms vibration when the device has a vibrator, then a quick
 * left-right rotation shake.
 */
package com.nordedex.facebooklite.utils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

public class Utils {
    public static void setError(View view) {
        // Vibrate for 250 milliseconds
        Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(250);
            }
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 10f, 0f, -10f, 0f);
        // Five repeats after the first run give six runs of 50 ms, about 300 ms of shaking.
        objectAnimator.setRepeatCount(5);
        objectAnimator.setDuration(50);
        objectAnimator.start();
    }
}

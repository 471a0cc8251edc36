/*
 * Checks that Utils.setError vibrates for 250 ms and swings the view's rotation away from zero and
 * then back to rest.
 */
package com.nordedex.facebooklite.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void setErrorVibratesAndShakesTheViewBackToRest() {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        // Frames follow the clock that the test moves, rather than running the animation through at once.
        ShadowChoreographer.setPaused(true);

        Utils.setError(view);

        assertEquals(250, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        float swing = 0f;
        // Twenty 5 ms steps sample 100 ms of the animation; keeping the largest absolute rotation
        // shows it swung, whichever way it turned first.
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            swing = Math.max(swing, Math.abs(view.getRotation()));
        }
        assertNotEquals(0f, swing, 0f);
        // A further second lets the animation finish, and it must leave the rotation at exactly 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, view.getRotation(), 0f);
    }
}

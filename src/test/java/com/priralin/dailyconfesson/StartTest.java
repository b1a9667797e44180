/*
 * Checks start-up under Robolectric: the splash screen hands over to MainActivity only once its
 * delay has passed, and MainActivity then shows its three tabs and the storage-permission dialog.
 * A second test checks that leaving the splash early means nothing is started later. Time moves
 * forward by idling the main looper, not by real waiting.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.astuetz.PagerSlidingTabStrip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

public class StartTest extends AppTestBase {

    @Test
    public void splashOpensMainActivityWithTabsAndAsksForStorage() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Four seconds in, the splash delay has not run out yet, so no activity has been started.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // One more second, five in all, passes the delay: MainActivity is started and the splash
        // finishes itself.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        PagerSlidingTabStrip tabs = main.findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Today", "Popular", "Favourite"), texts(tabs));
        DialogFragment permission = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("frag_Permission");
        assertTrue(permission.getDialog().isShowing());
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Back is pressed at two seconds, before the delay ends; the five seconds idled after
        // destroy cover the moment the handover would otherwise have fired.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}

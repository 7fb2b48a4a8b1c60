/*
 * Checks that putting a view into the process-wide FragmentViewCache does not keep that view's
 * activity alive after the activity is destroyed. The test builds an activity, keeps only a weak
 * reference to it, and caches a view created with the activity as its context. It then runs the
 * activity to destroyed, drops its own strong reference, and asks for garbage collection until the
 * weak reference clears.
 */
package jp.garrator.couples.util;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertNull;

/** The process-wide cache of fragments' views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentViewCacheTest {

    /** A screen whose view was cached can be freed once it is destroyed, as on a rotation. */
    @Test
    public void cachedViewLetsItsDestroyedScreenGo() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so it is in the state of a
        // visible screen.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        WeakReference<Activity> destroyed = new WeakReference<>(screen.get());
        // The view keeps the activity as its context, so the activity stays reachable for as long
        // as the cache holds the view strongly.
        FragmentViewCache.getInstance().putView("page", new View(screen.get()));
        screen.pause().stop().destroy();
        // Clearing the controller removes the test's own strong path to the activity; while it
        // remains, the weak reference could never clear.
        screen = null;
        // System.gc() is only a request, so the loop retries up to 50 times with 20 ms pauses
        // (about one second in all) and stops as soon as the reference clears.
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(destroyed.get());
    }
}

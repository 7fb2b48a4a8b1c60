package jp.garrator.couples.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sets the host up as a phone would be: Robolectric's ActivityManager reports no running task, while the app asks
 * getRunningTasks(1) for its task's base and top activity. This keeps one task that follows the activities created
 * and finished, and reports it there.
 */
public class CoreTaskStack implements Application.ActivityLifecycleCallbacks {

    private final Application mApplication;
    private final List<Activity> mActivities = new ArrayList<>();

    private CoreTaskStack(Application application) {
        mApplication = application;
    }

    /** Call once per test, before the first activity starts. */
    public static CoreTaskStack install(Application application) {
        CoreTaskStack stack = new CoreTaskStack(application);
        application.registerActivityLifecycleCallbacks(stack);
        stack.report();
        return stack;
    }

    private void report() {
        List<Activity> live = new ArrayList<>();
        for (Activity activity : mActivities) {
            if (!activity.isFinishing()) {
                live.add(activity);
            }
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        if (live.isEmpty()) {
            // The launcher's task, before the app has an activity.
            task.baseActivity = task.topActivity = new ComponentName("com.android.launcher", "Launcher");
        } else {
            task.baseActivity = live.get(0).getComponentName();
            task.topActivity = live.get(live.size() - 1).getComponentName();
        }
        task.numActivities = live.size();
        ActivityManager manager = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivities.add(activity);
        report();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
        report();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        report();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        report();
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}

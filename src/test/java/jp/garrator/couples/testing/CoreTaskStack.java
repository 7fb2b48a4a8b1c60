package jp.garrator.couples.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.garrator.couples.util.VolleyManager;

/**
 * Sets the host up as a phone would be: Robolectric's ActivityManager reports no running task, while the app asks
 * getRunningTasks(1) for its task's base and top activity. This keeps one task that follows the activities created
 * and finished, and reports it there. Robolectric also keeps one process for all tests, so the app's process-wide
 * caches (the saved user, the session id, the app status, the invitation, the last tap, the request singletons and
 * their Volley queue) are emptied as in a new process.
 */
public class CoreTaskStack implements Application.ActivityLifecycleCallbacks {

    private final Application mApplication;
    private final List<Activity> mActivities = new ArrayList<>();

    private CoreTaskStack(Application application) {
        mApplication = application;
    }

    /** Call once per test, before the first activity starts. */
    public static CoreTaskStack install(Application application) {
        newProcess(application);
        CoreTaskStack stack = new CoreTaskStack(application);
        application.registerActivityLifecycleCallbacks(stack);
        stack.report();
        return stack;
    }

    private static final String[][] PROCESS_CACHES = {
            {"jp.garrator.couples.model.Myself", "sInstance"},
            {"jp.garrator.couples.model.App", "sInstance", "sPairArrayList", "sLoadedTime", "sLoading"},
            {"jp.garrator.couples.request.SessionIdHolder", "sInstance"},
            {"jp.garrator.couples.util.Utils", "mOldClickTime"},
            // the passcode lock, bound to the application of its first activity
            {"jp.garrator.couples.ui.settings.passcode.AppLockManager", "sInstance"},
            {"jp.garrator.couples.ui.BaseActivity", "appLock"},
            {"jp.garrator.couples.dialog.PartnerInvitationDialog", "sInstance", "sLoadedTime"},
            // Glide's one instance: a load still running when a test ends never completes, and a later test's load of
            // the same image would join it and wait forever.
            {"com.bumptech.glide.Glide", "glide"},
    };

    private static void newProcess(Application application) {
        try {
            // The app's one Volley queue: an unanswered request of an earlier test would hold back a later request
            // of the same URL (Volley stages those behind it), and its answer would reach this test's listeners.
            VolleyManager volley = VolleyManager.getInstance();
            if (volley.getRequestQueue() != null) {
                volley.requestAllClear();
                volley.getRequestQueue().stop();
                clear(volley, VolleyManager.class.getDeclaredField("mRequestQueue"));
                volley.init(application);
            }
            for (String[] cache : PROCESS_CACHES) {
                Class<?> type = Class.forName(cache[0]);
                for (int i = 1; i < cache.length; i++) {
                    clear(type.getDeclaredField(cache[i]));
                }
            }
            // and the request manager of background-thread loads, which holds the Glide it was made with.
            clear(RequestManagerRetriever.get(), RequestManagerRetriever.class.getDeclaredField("applicationManager"));
            // Each request class keeps one instance bound to the first Application.
            // Found by a class of the package, as the test classes hold a request package too.
            File requests = new File(CoreTaskStack.class.getResource("/jp/garrator/couples/request/BaseRequest.class").toURI()).getParentFile();
            for (String name : requests.list()) {
                if (name.endsWith("Request.class")) {
                    Class<?> type = Class.forName("jp.garrator.couples.request." + name.replace(".class", ""));
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                            clear(field);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Field field) throws IllegalAccessException {
        clear(null, field);
    }

    private static void clear(Object owner, Field field) throws IllegalAccessException {
        field.setAccessible(true);
        Class<?> type = field.getType();
        field.set(owner, type == boolean.class ? Boolean.FALSE : type == long.class ? Long.valueOf(0) : null);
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

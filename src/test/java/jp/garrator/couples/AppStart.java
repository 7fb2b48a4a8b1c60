package jp.garrator.couples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;

/**
 * The start: runs the app in Robolectric as a phone would. The stand-in server starts in-process, the launcher
 * activity is looked up in the manifest and started, and each activity the app starts in turn is followed. At the
 * end it prints what the screen shows (the texts of the visible views) and saves a PNG of it.
 * <p>
 * {@code mvn -q test -Dtest=AppStart} starts on a fresh install; {@code -Dstart.as=paired} first pairs this install
 * with a partner through the invitation link (the app's own welcome screens), then starts the app again from the
 * launcher; {@code -Dstart.png=FILE} names the picture (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
        WelcomeFlow.freshInstall();
        if ("paired".equals(System.getProperty("start.as"))) {
            WelcomeFlow.pairFromLink("Me", "Partner");
            shadowOf(app).clearNextStartedActivities();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = follow(launch);
        print(activity);
        File png = new File(System.getProperty("start.png", "target/start.png"));
        save(activity, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Starts the intent's activity, then each activity it starts, until none is started; an activity that finishes
     * (a splash) gives the screen back to the one below it.
     */
    private static Activity follow(Intent intent) {
        List<Activity> stack = new ArrayList<>();
        for (int i = 0; intent != null && i < 10; i++) {
            System.out.println("Start " + intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(activityClass(intent.getComponent()), intent).setup().get());
            StubServerRule.waitFor(() -> true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            stack.removeIf(Activity::isFinishing);
        }
        return stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

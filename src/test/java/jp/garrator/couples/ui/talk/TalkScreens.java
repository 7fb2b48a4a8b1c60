package jp.garrator.couples.ui.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import jp.garrator.couples.R;

/** What the talk screens show, read as a person would: the texts of the shown views. */
final class TalkScreens {

    private TalkScreens() {
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static ListView talkList(Activity a) {
        return (ListView) a.findViewById(R.id.fragment_talk_list_view);
    }

    /** The rows of the talk list as they are drawn, one by one (each row laid out off screen). */
    static String rows(Activity a) {
        ListView list = talkList(a);
        StringBuilder b = new StringBuilder();
        if (list.getAdapter() == null) {
            return "";
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            b.append(texts(row)).append('\n');
        }
        return b.toString();
    }

    /**
     * Like StubServerRule.waitFor, but the main looper's clock moves on too (50 ms a round), so delayed posts run as
     * they would on a phone.
     */
    static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within 30 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown row (a child of the talk list) that holds the text. */
    static View shownRow(Activity a, String text) {
        ListView list = talkList(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The dialog on top, as a person sees it. */
    static android.app.AlertDialog alert() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog && dialog.isShowing() ? (android.app.AlertDialog) dialog : null;
    }

    /** A view of a shown dialog (a dialog fragment's own window), the newest first, or null. */
    static View dialogView(int id) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i).findViewById(id);
            }
        }
        return null;
    }

    /** Taps a line of the list dialog on top. */
    static void chooseInDialog(int index) {
        await(() -> alert() != null);
        shadowOf(alert()).clickOnItem(index);
    }

    /**
     * Waits until no message of the talk is still being sent, so that no answer of this test arrives in the next one.
     */
    static void awaitNothingSending() {
        await(() -> new com.garrator.activeandroid.query.Select().from(jp.garrator.couples.model.TalkMessage.class)
                .where("State = ?", jp.garrator.couples.model.TalkMessage.State.SENDING.name()).execute().isEmpty());
        idleFor(1);
    }

    /** Lets time pass on the main looper (the talk's polling, delayed posts). */
    static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

/*
 * Robolectric tests that drive the Q&A and note screens against a stub server that the
 * StubServerRule field provides for each test. Each test pairs two accounts with paired() and
 * seeds data through post(), acting as the partner or as the signed-in user. It then builds the
 * activities and waits with until() or settle() for the views to show the server's state. The
 * cases cover opening items from notices (including a deleted note), a question link with a
 * non-numeric id, offline fallback to saved counts and resending a failed answer, empty pager
 * states, tutorials across rotation, and update broadcasts reloading open screens.
 */
package jp.garrator.couples.ui.question;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.history.NotificationFragment;
import jp.garrator.couples.ui.note.NoteDetailActivity;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.question.QaScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the Q&A and note jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class QaRulesTest {

    /**
     * Each test gets the stub server from this rule; post() sends requests straight to it, outside
     * the app, to play the partner or another of the user's devices.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    /**
     * Finds the view by id under root and returns its text; the view must be a TextView, and a
     * missing id fails with a NullPointerException on getText.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the notice whose text starts with the start, and returns the link it opens. */
    private static Intent notice(MainActivity main, String start) {
        // shown() must already find the NotificationFragment, so callers open the notice tab
        // before calling this.
        ListView notices = (ListView) shown(main, NotificationFragment.class).getView().findViewById(R.id.fragment_notification_list_view);
        // A one-element array lets the lambda record the matching row; -1 means no match yet.
        int[] row = {-1};
        until(() -> {
            // The adapter is checked on every pass because the list may not be filled yet; a row
            // matches when its collected text contains start anywhere, and a later match
            // overwrites an earlier one.
            for (int i = 0; notices.getAdapter() != null && i < notices.getAdapter().getCount(); i++) {
                if (QaScreens.texts(notices.getAdapter().getView(i, null, notices)).toString().contains(start)) {
                    row[0] = i;
                }
            }
            // until() keeps polling until some row has matched.
            return row[0] >= 0;
        });
        tapRow(notices, row[0]);
        // The tap starts an activity for result, and this call takes that intent off the shadow's
        // queue, so a second call to notice() on the same main reads the next intent.
        Intent link = shadowOf(main).getNextStartedActivityForResult().intent;
        // The link's component is resolved here so callers can assert its target class and pass it
        // to buildActivity.
        link.setComponent(WelcomeFlow.resolve(link));
        return link;
    }

    @Test
    public void noticesOpenTheQuestionAndTheNoteAndADeletedNoteClosesWithAWord() {
        // paired() returns the partner's session id, which these posts use to act as the partner.
        String partner = paired();
        post("/answers/update", "session_id", partner, "question_id", "4", "answer_body", "The aquarium");
        // The created note's id is read from the first element of the response's data array and
        // used later to delete it.
        String note = post("/notes/create", "session_id", partner, "post_body", "Gift ideas").getAsJsonArray("data")
                .get(0).getAsJsonObject().get("note_id").getAsString();
        // The notice tab is clicked at the index of ActionBarTabItem.NOTICE so that notice() can
        // find the NotificationFragment.
        MainActivity main = main();
        ((ViewGroup) main.getActionBar().getCustomView().findViewById(R.id.action_bar_main_tabs))
                .getChildAt(ActionBarTabItem.NOTICE.getId()).performClick();
        settle();

        Intent question = notice(main, "Partner answered");
        assertEquals(QuestionDetailActivity.class.getName(), question.getComponent().getClassName());
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class, question).setup().get();
        View header = detail.findViewById(R.id.item_qa_card_title);
        until(() -> "Where was our first date?".equals(((TextView) header).getText().toString()));
        // The card's partner answer is looked up from the root view, because it sits outside the
        // title view.
        assertEquals("The aquarium", text(header.getRootView(), R.id.item_qa_card_partner_answer));

        Intent link = notice(main, "Partner wrote the note");
        assertEquals(NoteDetailActivity.class.getName(), link.getComponent().getClassName());
        NoteDetailActivity open = Robolectric.buildActivity(NoteDetailActivity.class, link).setup().get();
        // Polling is needed because the note body arrives from the server after setup.
        until(() -> "Gift ideas".equals(text(open.getWindow().getDecorView(), R.id.header_note_detail_body)));

        // the partner has since deleted it
        post("/notes/destroy", "session_id", partner, "note_id", note);
        // The same link is opened again after the delete, and the screen must finish itself and
        // show the deleted message as a toast.
        NoteDetailActivity gone = Robolectric.buildActivity(NoteDetailActivity.class, link).setup().get();
        until(gone::isFinishing);
        assertEquals("This item was deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQuestionLinkWithoutANumericIdOpensAndGoesBack() {
        paired();
        // question_id is a word rather than a number; the test only requires that the screen opens
        // and that back then finishes it.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("jp.garrator.couples://questions?question_id=first"));
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class, link).setup().get();
        settle();
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void offlineTheTopShowsTheLastCountsAndAFailedAnswerCanBeSentAgain() {
        String partner = paired();
        // After paired(), the holder's session id belongs to the signed-in user, so this post
        // answers as "me".
        String me = jp.garrator.couples.request.SessionIdHolder.getInstance().getSessionId();
        post("/answers/update", "session_id", partner, "question_id", "2", "answer_body", "Yesterday");
        post("/answers/update", "session_id", partner, "question_id", "3", "answer_body", "Your smile");
        post("/answers/update", "session_id", me, "question_id", "1", "answer_body", "Toast");
        View top = shown(main(), QuestionFragment.class).getView();
        // Waiting for the answered count of 1 while online lets the app load, and keep, the counts
        // that the offline screen shows next.
        until(() -> "1".equals(text(top, R.id.header_question_fragment_answered_questions_count)));

        // no network: the Q&A screen shows the counts it saved
        System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
        QuestionActivity offline = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        settle();
        // With nothing answered the count reads 12 (see the empty pager test); my one answer
        // leaves 12 - 1 = 11, and the partner's answers change neither count.
        assertEquals("11", text(offline.getWindow().getDecorView(), R.id.header_question_fragment_not_answered_questions_count));
        assertEquals("1", text(offline.getWindow().getDecorView(), R.id.header_question_fragment_answered_questions_count));

        // an answer that can't be sent keeps the screen, ready to send again
        Intent intent = new Intent(offline, EditAnswerActivity.class).putExtra("jp.garrator.couples.QUESTION_ID", 2L);
        EditAnswerActivity answer = Robolectric.buildActivity(EditAnswerActivity.class, intent).setup().get();
        ((EditText) answer.findViewById(R.id.fragment_edit_question_answer_edit_text)).setText("Last night");
        tap(answer.findViewById(R.id.item_post));
        // The post button becomes enabled again once the failed send has ended.
        until(() -> answer.findViewById(R.id.item_post).isEnabled());
        assertFalse(answer.isFinishing());
        assertEquals(View.GONE, answer.findViewById(R.id.progress_bar).getVisibility());
        // With the stub's url restored, the same screen and text are sent again and this time the
        // screen finishes.
        System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, StubServerRule.url());
        tap(answer.findViewById(R.id.item_post));
        until(answer::isFinishing);
        // Reading question 2 as the partner confirms that the resent answer was stored.
        assertTrue(post("/questions/get", "session_id", partner, "question_id", "2").toString().contains("Last night"));
    }

    @Test
    public void emptyPagersSayWhyAndLeadToAllQuestions() {
        paired();
        MainActivity main = main();
        View top = shown(main, QuestionFragment.class).getView();
        // 12 unanswered with nothing answered yet, so the pagers open with no content.
        until(() -> "12".equals(text(top, R.id.header_question_fragment_not_answered_questions_count)));

        tap(top.findViewById(R.id.header_question_fragment_answered_questions_container));
        // child() returns the activity that main started from the tap.
        QuestionPagerActivity answered = child(main, QuestionPagerActivity.class);
        View empty = answered.findViewById(R.id.fragment_question_pager_content_no_answered_questions_container);
        until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No question answered by you both yet.", text(empty, R.id.include_no_answered_questions_text_view));
        tap(empty.findViewById(R.id.include_no_answered_questions_button));
        // The empty state's button must open AllQuestionActivity; back() then returns from the
        // pager to main.
        child(answered, AllQuestionActivity.class);
        back(main, answered);

        tap(top.findViewById(R.id.header_question_fragment_not_answered_questions_container));
        QuestionPagerActivity unanswered = child(main, QuestionPagerActivity.class);
        View none = unanswered.findViewById(R.id.fragment_question_pager_content_no_not_answered_container);
        until(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("No question only your partner answered.", text(none, R.id.include_no_not_answered_questions_text_view));
        // The title's count of 0 matches the empty state shown below it.
        assertEquals("Partner (0)", text(unanswered.getWindow().getDecorView(), R.id.actionbar_question_pager_both_title));
    }

    @Test
    public void aRotatedTutorialScreenKeepsOneTutorial() {
        paired();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Each screen is started with its tutorial flag and must hold exactly one tutorial
        // fragment after recreation.
        assertEquals(1, tutorialsAfterRotation(Robolectric.buildActivity(AllQuestionActivity.class,
                new Intent(app, AllQuestionActivity.class).putExtra(AllQuestionActivity.EXTRA_SHOW_TUTORIAL, true)).setup()));
        assertEquals(1, tutorialsAfterRotation(Robolectric.buildActivity(QuestionListActivity.class,
                new Intent(app, QuestionListActivity.class).putExtra(QuestionListActivity.EXTRA_SHOW_TUTORIAL, true)
                        .putExtra("jp.garrator.couples.QUESTION_CATEGORY", jp.garrator.couples.model.Question.Category.LOVE)).setup()));
    }

    /** Rotates the screen and counts the tutorial dialogs it then holds. */
    private static long tutorialsAfterRotation(org.robolectric.android.controller.ActivityController<? extends android.support.v4.app.FragmentActivity> screen) {
        // settle() lets the first tutorial show before recreating, so a duplicate added on restore
        // would be counted.
        settle();
        screen.recreate();
        settle();
        // Both tutorial fragment types are counted together, so two of either kind, or one of
        // each, fails the assertion.
        return screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof QuestionTutorialFragment2 || f instanceof QuestionTutorialFragment3).count();
    }

    @Test
    public void updatePushesReloadTheOpenQaTopAndNoteList() {
        String partner = paired();
        String me = jp.garrator.couples.request.SessionIdHolder.getInstance().getSessionId();
        MainActivity main = main();
        View top = shown(main, QuestionFragment.class).getView();
        // Waiting for 0 first makes sure that the later 1 comes from the reload after the
        // broadcast, not from the first load.
        until(() -> "0".equals(text(top, R.id.header_question_fragment_answered_questions_count)));

        // answered on another of my devices; the push's update broadcast (GcmIntentService) refreshes the counts
        post("/answers/update", "session_id", me, "question_id", "5", "answer_body", "Learn to dance");
        main.sendBroadcast(new Intent(jp.garrator.couples.item.TargetItem.QUESTIONS.getAction()).addCategory(Intent.CATEGORY_DEFAULT));
        until(() -> "1".equals(text(top, R.id.header_question_fragment_answered_questions_count)));

        // MenuItemActivity shows the note list when started with the NOTE grid menu id.
        Intent open = new Intent(main, jp.garrator.couples.ui.other.MenuItemActivity.class)
                .putExtra("MENU", jp.garrator.couples.ui.other.OtherFragment.GridMenuType.NOTE.menuId);
        jp.garrator.couples.ui.other.MenuItemActivity notes = Robolectric.buildActivity(jp.garrator.couples.ui.other.MenuItemActivity.class, open).setup().get();
        ListView list = (ListView) notes.findViewById(R.id.fragment_note_list_list_view);
        // The empty-note view must show first, so the later change proves that the broadcast
        // reloaded the list.
        until(() -> notes.findViewById(R.id.include_no_note).getVisibility() == View.VISIBLE);
        post("/notes/create", "session_id", partner, "post_body", "Packing list");
        notes.sendBroadcast(new Intent(jp.garrator.couples.item.TargetItem.NOTE.getAction()).addCategory(Intent.CATEGORY_DEFAULT));
        // One note yields a count of 2, so the list holds one row besides the note; the note
        // itself is at position 0.
        until(() -> list.getCount() == 2 && notes.findViewById(R.id.include_no_note).getVisibility() == View.GONE);
        assertEquals("Packing list", text(list.getAdapter().getView(0, null, list), R.id.item_note_list_title));
    }
}

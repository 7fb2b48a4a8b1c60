/*
 * Drives the Q&A screens end to end under Robolectric. Each test pairs the user, seeds answers or
 * comments through post, reads lists, cards, counts and dialogs from the screens, then checks
 * writes back through the server. Shared navigation and waiting come from QaScreens; the helpers
 * here read Question items out of list adapters (rows, titles), comment texts (comments), popup
 * menu picks (popup), a pager's page lists (page) and dialog fragments (dialog). The expected
 * counts fit a catalogue of twelve questions. Paged loading is tested by calling a list's scroll
 * listener directly. The last test builds QuestionAllAdapter on its own, without screens.
 */
package jp.garrator.couples.ui.question;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.MainActivity;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.testing.StubServerRule.waitUntilIdle;
import static jp.garrator.couples.ui.question.QaScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Q&A part's jobs, each driven through its screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QaJobsTest {

    /**
     * Each test gets its own rule, and post and waitUntilIdle are its static helpers.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    /**
     * Casts the found view to TextView, so an id of another view type throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Today's question as the server hands it to the couple. */
    private static JsonObject today(String session) {
        // Takes the first entry of data in the list for tag 101 as today's question.
        return post("/questions/list", "session_id", session, "question_tag_id", "101")
                .getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /** The rows of a list with header or footer views, as the adapter holds them. */
    private static List<Question> rows(ListView list) {
        // A HeaderViewListAdapter is unwrapped so header and footer views are not counted; a plain
        // adapter is read as it is.
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<Question> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item is cast to Question, so a list holding other item types fails here.
            rows.add((Question) adapter.getItem(i));
        }
        return rows;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (Question q : rows(list)) {
            titles.add(q.getTitle());
        }
        return titles;
    }

    @Test
    public void qaTopShowsTodaysQuestionCountsTheUnansweredListAndCategories() {
        String partner = paired();
        // The partner answers question 3, and its card then shows the partner's answer.
        post("/answers/update", "session_id", partner, "question_id", "3", "answer_body", "Your smile");
        // Today's title is read from the server before the screen opens, so it can be matched
        // exactly.
        String today = today(partner).get("question_title").getAsString();

        QuestionFragment top = shown(main(), QuestionFragment.class);
        View root = top.getView();
        ListView list = (ListView) root.findViewById(R.id.fragment_question_list_view);
        // Eleven rows against twelve unanswered: today's question is counted but sits in its own
        // card, not the list, as the next checks confirm.
        until(() -> today.equals(text(root, R.id.fragment_today_question_content)) && rows(list).size() == 11);
        assertEquals("Answer", text(root, R.id.fragment_today_question_submit_button));
        assertEquals("12", text(root, R.id.header_question_fragment_not_answered_questions_count));
        assertEquals("0", text(root, R.id.header_question_fragment_answered_questions_count));
        assertFalse(titles(list).contains(today));
        assertTrue(titles(list).contains("What do you like most about your partner?"));
        // the partner's answer shows on the card of a question only the partner answered
        int row = titles(list).indexOf("What do you like most about your partner?");
        // With one header view, a question at index r of the wrapped adapter is at position r + 1
        // of the list's adapter.
        View card = list.getAdapter().getView(row + 1, null, list);
        assertEquals("Your smile", text(card, R.id.item_qa_card_partner_answer));
        // The button for my answer stays visible because only the partner has answered.
        assertEquals(View.VISIBLE, card.findViewById(R.id.item_qa_card_myself_answer_btn).getVisibility());
        // the categories close the list
        List<String> shown = texts(list.getAdapter().getView(list.getCount() - 1, null, list));
        for (Question.Category category : new Question.Category[]{Question.Category.DAILY, Question.Category.BEFORE_ASSOCIATED}) {
            assertTrue(shown.contains(root.getResources().getString(category.getTitleResId())));
        }
    }

    @Test
    public void answersTodaysQuestionEmptyThenAQuestionThePartnerAnswered() {
        String partner = paired();
        post("/answers/update", "session_id", partner, "question_id", "3", "answer_body", "Your smile");
        MainActivity main = main();
        QuestionFragment top = shown(main, QuestionFragment.class);
        View root = top.getView();
        ListView list = (ListView) root.findViewById(R.id.fragment_question_list_view);
        // Waits for today's card and the eleven-row list before anything is tapped.
        until(() -> text(root, R.id.fragment_today_question_content).length() > 0 && rows(list).size() == 11);

        // today's question, answered with nothing written
        tap(root.findViewById(R.id.fragment_today_question_submit_button));
        EditAnswerActivity answer = child(main, EditAnswerActivity.class);
        // The answer screen shows the same question text as today's card.
        assertEquals(text(root, R.id.fragment_today_question_content), text(answer.getWindow().getDecorView(), R.id.fragment_edit_question_answer_text));
        tap(answer.findViewById(R.id.item_post));
        finished(main, answer);
        // Posting with nothing typed is accepted, and the screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(answer).getResultCode());
        // The answered count goes from 0 to 1 and the unanswered from 12 to 11; the button label
        // becomes Answered.
        until(() -> "1".equals(text(root, R.id.header_question_fragment_answered_questions_count)));
        assertEquals("Answered", text(root, R.id.fragment_today_question_submit_button));
        assertEquals("11", text(root, R.id.header_question_fragment_not_answered_questions_count));

        // a question the partner answered, from its card's button
        int row = titles(list).indexOf("What do you like most about your partner?");
        // row + 1 again steps over the header view.
        View card = list.getAdapter().getView(row + 1, null, list);
        tap(card.findViewById(R.id.item_qa_card_myself_answer_btn));
        answer = child(main, EditAnswerActivity.class);
        ((EditText) answer.findViewById(R.id.fragment_edit_question_answer_edit_text)).setText("Your laugh");
        tap(answer.findViewById(R.id.item_post));
        finished(main, answer);
        until(() -> !titles(list).contains("What do you like most about your partner?"));
        // Read with the partner's session, question 3 now includes my answer.
        JsonObject q3 = post("/questions/get", "session_id", partner, "question_id", "3");
        assertTrue(q3.toString().contains("Your laugh"));
    }

    @Test
    public void detailShowsBothAnswersAndTakesCommentsAndTheFavourite() throws InterruptedException {
        String partner = paired();
        post("/answers/update", "session_id", partner, "question_id", "3", "answer_body", "Your smile");
        post("/question_comments/create", "session_id", partner, "question_id", "3", "question_comment_body", "Tell me yours");
        // the comments are ordered by their creation times, whole seconds: mine is written a second later
        Thread.sleep(1000);
        MainActivity main = main();
        ListView top = (ListView) shown(main, QuestionFragment.class).getView().findViewById(R.id.fragment_question_list_view);
        until(() -> titles(top).contains("What do you like most about your partner?"));

        // a card the partner answered opens the detail
        int row = titles(top).indexOf("What do you like most about your partner?") + 1;
        // The + 1 on the index steps over the header view, so tapRow hits the card's own row.
        tapRow(top, row);
        QuestionDetailActivity detail = child(main, QuestionDetailActivity.class);
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        View header = detail.findViewById(R.id.item_qa_card_title).getRootView();
        // Comments load with the detail, and the partner's is the only one at first.
        until(() -> comments(list).equals(List.of("Tell me yours")));
        assertEquals("What do you like most about your partner?", text(header, R.id.item_qa_card_title));
        assertEquals("Your smile", text(header, R.id.item_qa_card_partner_answer));
        assertEquals("Partner", text(header, R.id.item_qa_card_partner_nickname));

        // write, once the detail's second load (after the question's fetch) is done
        waitUntilIdle();
        ((EditText) detail.findViewById(R.id.edit_text_url_thumbnail)).setText("Your kindness");
        // The comment field shares the edit_text_url_thumbnail id with the post editors, and the
        // comment button sends it.
        tap(detail.findViewById(R.id.fragment_comment_button));
        // Mine follows the partner's because comments are ordered by creation time and the sleep
        // put a second between them.
        until(() -> comments(list).equals(List.of("Tell me yours", "Your kindness")));

        // edit, from my comment's popup
        popup(list, 2, R.id.edit_comment);
        // Position 2 in the popup call is my comment: header at 0, the partner's at 1.
        jp.garrator.couples.ui.EditCommentActivity edit = child(detail, jp.garrator.couples.ui.EditCommentActivity.class);
        ((EditText) edit.findViewById(R.id.edit_text_url_thumbnail)).setText("Your kindness, and your smile");
        tap(edit.findViewById(R.id.item_save));
        finished(detail, edit);
        // The edited text replaces mine in place; the partner's comment stays first.
        until(() -> comments(list).equals(List.of("Tell me yours", "Your kindness, and your smile")));

        // delete, after the confirmation
        popup(list, 2, R.id.delete_comment);
        // Delete asks first through a TextAlertDialog, and its positive button confirms.
        android.support.v4.app.DialogFragment confirm = jp.garrator.couples.testing.WelcomeFlow.dialog(detail,
                jp.garrator.couples.dialog.TextAlertDialog.class.getSimpleName());
        jp.garrator.couples.testing.WelcomeFlow.tap(confirm, android.content.DialogInterface.BUTTON_POSITIVE);
        until(() -> comments(list).equals(List.of("Tell me yours")));
        // Deletion on the server keeps the row: my comment must carry is_deleted 1 and the
        // partner's 0. The assertEquals compares two booleans, so both cases are checked in one
        // line.
        for (com.google.gson.JsonElement c : post("/question_comments/list", "session_id", partner, "question_id", "3").getAsJsonArray("data")) {
            JsonObject comment = c.getAsJsonObject();
            assertEquals(!comment.get("question_comment_body").getAsString().equals("Tell me yours"), comment.get("is_deleted").getAsInt() == 1);
        }

        // favourite on and off
        tap(header.findViewById(R.id.include_action_favorite));
        // The header's favourite action flips the local Question record with id 3.
        until(() -> Question.findByIdentity(3).isFavorite());
        // The flag is also stored on the server, as read with the partner's session.
        assertEquals(1, post("/questions/get", "session_id", partner, "question_id", "3").getAsJsonArray("data")
                .get(0).getAsJsonObject().get("is_favorite").getAsInt());
        tap(header.findViewById(R.id.include_action_favorite));
        // A second tap turns it off again.
        until(() -> !Question.findByIdentity(3).isFavorite());
    }

    /** The comment texts the detail lists, oldest first. */
    private static List<String> comments(ListView list) {
        List<String> out = new ArrayList<>();
        // The loop starts after the header views and runs to getCount, so the list must have no
        // footer views.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list), R.id.item_comment_text));
        }
        return out;
    }

    /** Long-presses the list's row and picks the item of the popup menu it opens. */
    private static void popup(ListView list, int position, int item) {
        // The position is an adapter position; subtracting getFirstVisiblePosition gives the child
        // index, and getChildAt returns null if the row is not on screen.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the found item, as a tap would, and settle runs
        // afterwards.
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        settle();
    }

    @Test
    public void questionListsByCategoryAndByTheQuestionsOfADay() {
        String partner = paired();
        // The partner answers questions 1, 2, 4 and 5 today; the history's day list later shows
        // these four.
        for (String id : new String[]{"1", "2", "4", "5"}) {
            post("/answers/update", "session_id", partner, "question_id", id, "answer_body", "Answer " + id);
        }
        MainActivity main = main();
        ListView top = (ListView) shown(main, QuestionFragment.class).getView().findViewById(R.id.fragment_question_list_view);
        until(() -> rows(top).size() > 0);

        // a category from the grid under the Q&A top
        View categories = top.getAdapter().getView(top.getCount() - 1, null, top);
        // The last list position is the category grid; its cells carry Question.Category values as
        // tags, so LOVE is found with findViewWithTag.
        tap(categories.findViewWithTag(Question.Category.LOVE));
        QuestionListActivity love = child(main, QuestionListActivity.class);
        ListView loveList = (ListView) love.findViewById(android.R.id.list);
        // The wait allows for a null adapter while the list loads, then expects the two questions
        // of the Love category.
        until(() -> loveList.getAdapter() != null && titles(loveList).size() == 2);
        assertTrue(titles(loveList).containsAll(List.of("What do you like most about your partner?", "What song reminds you of us?")));
        assertEquals("Love", love.getActionBar().getTitle().toString());

        // the questions answered on a day, from the "more" button of that day in the history
        ((android.view.ViewGroup) main.getActionBar().getCustomView().findViewById(R.id.action_bar_main_tabs))
                .getChildAt(jp.garrator.couples.item.ActionBarTabItem.OTHER.getId()).performClick();
        // The OTHER tab is opened by clicking the tab group's child at index
        // ActionBarTabItem.OTHER.getId().
        settle();
        tap(shown(main, jp.garrator.couples.ui.other.OtherFragment.class).getView().findViewById(R.id.menu_history));
        jp.garrator.couples.ui.other.MenuItemActivity history = jp.garrator.couples.testing.WelcomeFlow.open(
                jp.garrator.couples.ui.other.MenuItemActivity.class);
        ListView days = (ListView) history.findViewById(android.R.id.list);
        // A one-slot array lets the lambda store the button it finds, since a lambda can only read
        // effectively final locals.
        View[] more = new View[1];
        until(() -> {
            // Every row is rebuilt and scanned, keeping the last visible more button; the adapter
            // may be null before data arrives.
            for (int i = 0; days.getAdapter() != null && i < days.getAdapter().getCount(); i++) {
                View button = days.getAdapter().getView(i, null, days).findViewById(R.id.item_history_question_more_button);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    more[0] = button;
                }
            }
            return more[0] != null;
        });
        tap(more[0]);
        QuestionListActivity day = jp.garrator.couples.testing.WelcomeFlow.open(QuestionListActivity.class);
        ListView dayList = (ListView) day.findViewById(android.R.id.list);
        // The day's list holds the four questions the partner answered.
        until(() -> dayList.getAdapter() != null && titles(dayList).size() == 4);
        assertTrue(titles(dayList).containsAll(List.of("What did you eat today?", "When did you last laugh out loud?",
                "Where was our first date?", "What do you want to do together next year?")));
        // The title is today's date, formatted with the same DateUtils call the screen is expected
        // to use.
        assertEquals(jp.garrator.couples.util.DateUtils.getMonthDayWeek(day, System.currentTimeMillis()), day.getActionBar().getTitle().toString());
    }

    @Test
    public void answeredAndUnansweredPagersShowTheirTabsAndLoadPagesOnScroll() {
        String partner = paired();
        // My own session id comes from SessionIdHolder, so answers can be posted as me without the
        // screens.
        String me = jp.garrator.couples.request.SessionIdHolder.getInstance().getSessionId();
        // Question 1 is answered by both, question 2 only by the partner.
        post("/answers/update", "session_id", partner, "question_id", "1", "answer_body", "Rice");
        post("/answers/update", "session_id", partner, "question_id", "2", "answer_body", "Last night");
        post("/answers/update", "session_id", me, "question_id", "1", "answer_body", "Noodles");
        MainActivity main = main();
        View top = shown(main, QuestionFragment.class).getView();
        until(() -> "1".equals(text(top, R.id.header_question_fragment_answered_questions_count)));

        // answered: both (Q1) and all I answered (Q1)
        tap(top.findViewById(R.id.header_question_fragment_answered_questions_container));
        QuestionPagerActivity answered = child(main, QuestionPagerActivity.class);
        until(() -> "Both (1)".equals(text(answered.getWindow().getDecorView(), R.id.actionbar_question_pager_both_title))
                && "All (1)".equals(text(answered.getWindow().getDecorView(), R.id.actionbar_question_pager_all_title)));
        ListView both = page(answered, 0);
        until(() -> titles(both).equals(List.of("What did you eat today?")));
        // Position 1 steps over the header view to reach the Q1 card.
        View card = both.getAdapter().getView(1, null, both);
        assertEquals("Noodles", text(card, R.id.item_qa_card_myself_answer));
        assertEquals("Rice", text(card, R.id.item_qa_card_partner_answer));
        back(main, answered);

        // not answered: only the partner's (Q2), and all 11 others, ten a page
        tap(top.findViewById(R.id.header_question_fragment_not_answered_questions_container));
        QuestionPagerActivity open = child(main, QuestionPagerActivity.class);
        View bar = open.getWindow().getDecorView();
        until(() -> "Partner (1)".equals(text(bar, R.id.actionbar_question_pager_both_title))
                && "All (11)".equals(text(bar, R.id.actionbar_question_pager_all_title)));
        ListView partnerOnly = page(open, 0);
        until(() -> titles(partnerOnly).equals(List.of("When did you last laugh out loud?")));
        tap(bar.findViewById(R.id.actionbar_question_pager_all_container));
        // Tapping the All tab moves the ViewPager to page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) open.findViewById(R.id.fragment_question_pager_view_pager)).getCurrentItem());
        ListView all = page(open, 1);
        // The first page holds ten of the eleven.
        until(() -> rows(all).size() == 10);
        // a fling to the end of the list loads the next page
        android.widget.AbsListView.OnScrollListener scroll = org.robolectric.Shadows.shadowOf(all).getOnScrollListener();
        // onScroll is called for each first-visible position with nine rows shown, for as long as
        // first + 9 fits in getCount, so the last call shows the final nine positions, as a fling
        // to the end would.
        for (int first = 0; first + 9 <= all.getCount(); first++) {
            scroll.onScroll(all, first, 9, all.getCount());
        }
        // The idle state is reported after the scroll calls, and the next page is expected to load
        // after it.
        scroll.onScrollStateChanged(all, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page adds the remaining question, making 11.
        until(() -> rows(all).size() == 11);
        assertFalse(titles(all).contains("What did you eat today?"));
    }

    /** The list of the pager's page at the position. */
    private static ListView page(QuestionPagerActivity pager, int position) {
        QuestionPagerFragment fragment = shown(pager, QuestionPagerFragment.class);
        // Picks the child fragment whose pager item argument ends in _BOTH for position 0 and _ALL
        // for any other position; findFirst().get() throws if that page has not been created.
        android.support.v4.app.Fragment content = fragment.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof QuestionPagerContentFragment && f.getArguments().getSerializable("ARGS_QUESTION_PAGER_ITEM")
                        .toString().endsWith(position == 0 ? "_BOTH" : "_ALL")).findFirst().get();
        return (ListView) content.getView().findViewById(R.id.fragment_question_pager_content_list_view);
    }

    @Test
    public void allQuestionsWithTheEasyStripPageThroughTheCatalogue() {
        paired();
        MainActivity main = main();
        View top = shown(main, QuestionFragment.class).getView();
        ListView topList = (ListView) top.findViewById(R.id.fragment_question_list_view);
        // With no answers the list holds 11 rows, today's question being the twelfth.
        until(() -> rows(topList).size() == 11);

        tap(top.findViewById(R.id.header_question_fragment_all_questions_container));
        AllQuestionActivity all = child(main, AllQuestionActivity.class);
        assertEquals("All questions", all.getActionBar().getTitle().toString());
        ListView list = (ListView) all.findViewById(R.id.fragment_all_question_list_view);
        // The catalogue starts with ten questions before any scroll.
        assertEquals(10, rows(list).size());
        android.widget.AbsListView.OnScrollListener scroll = org.robolectric.Shadows.shadowOf(list).getOnScrollListener();
        // Here five rows are shown at a time, walked to the end, then the idle state follows.
        for (int first = 0; first + 5 <= list.getCount(); first++) {
            scroll.onScroll(list, first, 5, list.getCount());
        }
        scroll.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // After the load all twelve questions are listed, and a HashSet of their titles still has
        // twelve, so no question repeats across pages.
        assertEquals(12, rows(list).size());
        assertEquals(12, new java.util.HashSet<>(titles(list)).size());

        // the easy questions I have not answered lead the list
        EasyQuestionLinearListFragment easy = shown(all, EasyQuestionLinearListFragment.class);
        jp.garrator.couples.view.LinearListView strip = (jp.garrator.couples.view.LinearListView)
                easy.getView().findViewById(R.id.fragment_question_linear_list_linear_list_view);
        until(() -> strip.getChildCount() == 3);
        assertEquals("Easy questions", text(easy.getView(), R.id.fragment_question_linear_list_header_text));
        tap(strip.getChildAt(0));
        EditAnswerActivity answer = child(all, EditAnswerActivity.class);
        ((EditText) answer.findViewById(R.id.fragment_edit_question_answer_edit_text)).setText("Curry");
        tap(answer.findViewById(R.id.item_post));
        finished(all, answer);
        // Answering the first drops it from the strip, leaving two.
        until(() -> strip.getChildCount() == 2);
    }

    @Test
    public void beginnerTutorialWalksFromTheQaTopToTheAnsweredQuestions() {
        paired();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // userCreate is called before main() so the tutorial state is in place when the home
        // screen starts.
        jp.garrator.couples.helper.TutorialHelper.userCreate(app);
        MainActivity main = main();
        QuestionFragment top = shown(main, QuestionFragment.class);
        until(() -> rows((ListView) top.getView().findViewById(R.id.fragment_question_list_view)).size() == 11);

        // the talk's first-send dialog hands the beginner tutorial on to the Q&A step
        main.showBeginnerTutorial();
        settle();
        // Each step's dialog is found on the host that shows it: the Q&A fragment's child manager
        // here, and the activities' managers for the next steps.
        tap(dialog(top, jp.garrator.couples.dialog.HomeStartTutorialDialog.class).getView().findViewById(R.id.dialog_home_tutorial_submit));
        tap(dialog(top, QuestionTutorialFragment1.class).getView().findViewById(R.id.question_tutorial_all_questions));
        AllQuestionActivity all = jp.garrator.couples.testing.WelcomeFlow.open(AllQuestionActivity.class);
        settle();
        tap(dialog(all, QuestionTutorialFragment2.class).getView().findViewById(R.id.question_tutorial_love));
        QuestionListActivity love = jp.garrator.couples.testing.WelcomeFlow.open(QuestionListActivity.class);
        // The third step's card holds a question, and its title is kept to match the answered list
        // later.
        View card = dialog(love, QuestionTutorialFragment3.class).getView();
        until(() -> text(card, R.id.item_qa_card_title).length() > 0);
        String question = text(card, R.id.item_qa_card_title);
        tap(card.findViewById(R.id.item_qa_card_myself_answer_btn));

        // the answer can't be left unanswered, and posting it brings the answered questions up
        EditAnswerActivity answer = jp.garrator.couples.testing.WelcomeFlow.open(EditAnswerActivity.class);
        // Back does not close the answer screen during the tutorial.
        answer.onBackPressed();
        assertFalse(answer.isFinishing());
        ((EditText) answer.findViewById(R.id.fragment_edit_question_answer_edit_text)).setText("Everything");
        tap(answer.findViewById(R.id.item_post));
        // peekNextStartedActivity leaves the intent in place so WelcomeFlow.open can take it next.
        until(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        QuestionActivity again = jp.garrator.couples.testing.WelcomeFlow.open(QuestionActivity.class);
        // Step four is a child dialog of the new QuestionActivity's QuestionFragment and counts
        // the one answer just posted.
        View step4 = dialog(shown(again, QuestionFragment.class), QuestionTutorialFragment4.class).getView();
        assertEquals("1", text(step4, R.id.question_tutorial_answered_questions_count));
        tap(step4.findViewById(R.id.question_tutorial_answered_questions));
        QuestionPagerActivity answered = jp.garrator.couples.testing.WelcomeFlow.open(QuestionPagerActivity.class);
        // Page 1, the All page, lists only the question answered in step three.
        until(() -> titles(page(answered, 1)).equals(List.of(question)));
        tap(dialog(answered, QuestionTutorialFragment5.class).getView().findViewById(R.id.question_tutorial5_bg));
        // After step five the beginner tutorial no longer shows.
        assertFalse(jp.garrator.couples.helper.TutorialHelper.showBeginnerTutorial(app));
        android.content.Intent home = jp.garrator.couples.testing.WelcomeFlow.started(MainActivity.class);
        // The home screen is started with FLAG_ACTIVITY_CLEAR_TOP, checked by masking the intent's
        // flags.
        assertTrue((home.getFlags() & android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** The dialog fragment of the type that the host (an activity or a fragment) shows. */
    private static <T extends android.support.v4.app.Fragment> T dialog(Object host, Class<T> type) {
        // The host must be a FragmentActivity or a Fragment, or the cast fails; an activity is
        // searched through its support manager and a fragment through its child manager.
        android.support.v4.app.FragmentManager manager = host instanceof android.support.v4.app.FragmentActivity
                ? ((android.support.v4.app.FragmentActivity) host).getSupportFragmentManager()
                : ((android.support.v4.app.Fragment) host).getChildFragmentManager();
        // The null check lets the wait go on while the manager has no fragment list yet.
        until(() -> manager.getFragments() != null && manager.getFragments().stream().anyMatch(type::isInstance));
        return type.cast(manager.getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    @Test
    public void sharesTheQaCardImageOrAsksToAnswerFirst() {
        String partner = paired();
        String me = jp.garrator.couples.request.SessionIdHolder.getInstance().getSessionId();
        post("/answers/update", "session_id", partner, "question_id", "3", "answer_body", "Your smile");
        post("/answers/update", "session_id", me, "question_id", "3", "answer_body", "Your voice");
        // A PackageInfo for com.twitter.android is installed in the shadow package manager so the
        // share has a target app.
        android.content.pm.PackageInfo twitter = new android.content.pm.PackageInfo();
        twitter.packageName = "com.twitter.android";
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
        // Storage permissions are granted beforehand so the share image can be written and read.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = main();
        View top = shown(main, QuestionFragment.class).getView();
        ListView topList = (ListView) top.findViewById(R.id.fragment_question_list_view);
        // Ten rows, one fewer than in the other tests, because question 3 is now answered by both
        // and leaves the unanswered list.
        until(() -> rows(topList).size() == 10);

        // a card we both answered goes straight to Twitter with the server's share image
        tap(top.findViewById(R.id.header_question_fragment_answered_questions_container));
        QuestionPagerActivity answered = child(main, QuestionPagerActivity.class);
        ListView both = page(answered, 0);
        until(() -> rows(both).size() == 1);
        // Position 1 is the Q3 card after the header.
        tap(both.getAdapter().getView(1, null, both).findViewById(R.id.item_qa_card_share_twitter));
        // The share starts an activity for result; peek waits without consuming it, and get then
        // takes the intent.
        until(() -> org.robolectric.Shadows.shadowOf(answered).peekNextStartedActivityForResult() != null);
        android.content.Intent tweet = org.robolectric.Shadows.shadowOf(answered).getNextStartedActivityForResult().intent;
        assertEquals("com.twitter.android", tweet.getPackage());
        android.net.Uri image = tweet.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // The image named in EXTRA_STREAM is decoded from its file path and must be 600 pixels
        // wide.
        android.graphics.Bitmap card = android.graphics.BitmapFactory.decodeFile(image.getPath());
        assertEquals(600, card.getWidth());
        // The loading overlay is hidden once the share has started.
        assertEquals(View.GONE, answered.findViewById(R.id.include_qa_share_loading_container).getVisibility());
        back(main, answered);

        // an unanswered card asks first; "answer first" opens the answer screen
        int row = 1;
        tap(topList.getAdapter().getView(row, null, topList).findViewById(R.id.item_qa_card_share_twitter));
        jp.garrator.couples.dialog.QuestionShareDialog ask = dialog(shown(main, QuestionFragment.class),
                jp.garrator.couples.dialog.QuestionShareDialog.class);
        tap(ask.getView().findViewById(R.id.dialog_fragment_question_share_answer));
        EditAnswerActivity answer = child(main, EditAnswerActivity.class);
        // The answer screen opens on that card's question, rows(topList).get(0), which position 1
        // shows.
        assertEquals(rows(topList).get(0).getTitle(), text(answer.getWindow().getDecorView(), R.id.fragment_edit_question_answer_text));
    }

    @Test
    public void theEasyAndRankingListShowsEachQuestion() {
        // Four questions are grouped by i / 2: indexes 0 and 1 go to group 0, and indexes 2 and 3
        // to group 1.
        java.util.HashMap<Integer, ArrayList<Question>> groups = new java.util.HashMap<>();
        String[] asked = {"Favourite food?", "Best trip?", "Dream home?", "First kiss?"};
        for (int i = 0; i < asked.length; i++) {
            Question question = new Question();
            question.setTitle(asked[i]);
            groups.computeIfAbsent(i / 2, group -> new ArrayList<>()).add(question);
        }
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The adapter is built directly from the application context and the groups map, without
        // any screen.
        jp.garrator.couples.adapter.question.QuestionAllAdapter adapter = new jp.garrator.couples.adapter.question.QuestionAllAdapter(app, groups);
        for (int i = 0; i < asked.length; i++) {
            // Positions 0 to 3 must show the titles in the order they were added, so group 0's two
            // must come before group 1's two with no rows between; each row gets a new ListView as
            // its parent.
            assertEquals(asked[i], text(adapter.getView(i, null, new ListView(app)), R.id.item_question_all_text));
        }
    }
}

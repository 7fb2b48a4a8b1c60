/*
 * Builds the home tab from stored profile data. refresh fills the two user slots, the cover, the
 * upcoming-event count and the chosen anniversary, and it runs on every resume and after any OK
 * activity result. Header clicks open profile cards or start the cover, event-list and anniversary
 * screens, the cover and anniversary screens for a result so refresh picks up the change. Below
 * the header, showSection keeps the Q&A and album child fragments in one container, creating each
 * lazily and hiding the other rather than removing it.
 */
package jp.garrator.couples.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.album.AlbumFragment;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.ui.history.EventListActivity;
import jp.garrator.couples.ui.question.QuestionFragment;
import jp.garrator.couples.ui.talk.helper.TalkFragmentHelper;

/**
 * HOME タブ。二人のプロフィール、ホームのカバー写真と記念日、予定と記念日の一覧への入口、その下に Q&A と
 * アルバムを切り替えて表示する。
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, OnBackPressedListener {

    /** プロフィールカードから詳しいプロフィールへ進む時 */
    public interface ProfileClickListener {
        void onClick();
    }

    private static final int REQUEST_HOME_COVER = 1;
    private static final int REQUEST_HOME_ANNIVERSARY = 2;
    /**
     * These tags name the two child fragments in the child manager; showSection,
     * startQuestionTutorial and onBackPressed find them by these.
     */
    private static final String TAG_QUESTION = "home_question";
    private static final String TAG_ALBUM = "home_album";

    /**
     * Root view kept for lookups in refresh and showSection; it stays null until onCreateView
     * runs, which refresh checks.
     */
    private View mRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_home, container, false);
        // Each id here must also have a case in onClick's switch; an id listed without a case does
        // nothing when tapped.
        int[] clickIds = {R.id.fragment_home_cover_image, R.id.fragment_home_my_image, R.id.fragment_home_partner_image,
                R.id.fragment_home_anniversary, R.id.fragment_home_events, R.id.fragment_home_anniversaries,
                R.id.fragment_home_tab_question, R.id.fragment_home_tab_album};
        for (int id : clickIds) {
            getV(mRoot, id).setOnClickListener(this);
        }
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on a fresh view; after recreation the child manager restores both fragments and
        // their visibility, so adding again would duplicate them.
        if (savedInstanceState == null) {
            showSection(TAG_QUESTION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on each resume shows profile changes made in other screens.
        refresh();
    }

    /** 保存されているプロフィールを表示し直す */
    public void refresh() {
        Myself myself = Myself.find();
        // Returns without drawing when the view is gone, no user is stored, or the fragment is
        // detached, so callers may call refresh at any time.
        if (mRoot == null || myself == null || !isAdded()) {
            return;
        }
        // The partner may be missing; showUser then shows the trial nickname and leaves the image
        // as it was.
        User partner = User.findByIdentity(myself.getPartnerId());
        showUser(myself, R.id.fragment_home_my_image, R.id.fragment_home_my_name);
        showUser(partner, R.id.fragment_home_partner_image, R.id.fragment_home_partner_name);

        ImageView cover = getIv(mRoot, R.id.fragment_home_cover_image);
        // Without a top image, the cover view keeps whatever it showed before.
        if (myself.hasTopImage()) {
            Glide.with(this).load(myself.getTopImageUrl()).placeholder(R.color.image_placeholder).centerCrop().into(cover);
        }

        // The app status counts the upcoming events for this entry.
        App app = App.find();
        // A missing app record shows a count of 0.
        getTv(mRoot, R.id.fragment_home_events).setText(getString(R.string.home_events,
                app != null ? app.getFutureEventsCount() : 0));

        TextView anniversary = getTv(mRoot, R.id.fragment_home_anniversary);
        Date startAt = myself.getHomeAnniversaryStartAt();
        Event event = Event.findByIdentity(myself.getHomeAnniversaryEventId());
        // The anniversary line needs a start time after the epoch and an existing event; otherwise
        // the select prompt is shown.
        if (startAt != null && startAt.getTime() > 0 && event != null) {
            anniversary.setText(event.getEventTitle() + "\n" + TimeHelper.getBetweenDateStr(getFragmentActivity(),
                    startAt.getTime(), System.currentTimeMillis(), myself.isHomeAnniversaryOneBasedCount()));
        } else {
            anniversary.setText(R.string.anniversary_select_list_title);
        }
    }

    private void showUser(User user, int imageId, int nameId) {
        // A null user shows the trial partner nickname, and an image is loaded only when a
        // non-empty URL exists.
        getTv(mRoot, nameId).setText(user != null ? user.getNickname() : getString(R.string.trial_partner_nickname));
        if (user != null && user.getImageUrl() != null && !user.getImageUrl().isEmpty()) {
            Glide.with(this).load(user.getImageUrl()).placeholder(R.color.image_placeholder).centerCrop()
                    .into(getIv(mRoot, imageId));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_home_my_image:
                TalkFragmentHelper.showProfileCard(getFragmentActivity(), getChildFragmentManager(), true);
                break;
            case R.id.fragment_home_partner_image:
                // The partner card is offered only when a partner model is stored.
                if (Myself.find().hasPartnerModel()) {
                    TalkFragmentHelper.showProfileCard(getFragmentActivity(), getChildFragmentManager(), false);
                }
                break;
            case R.id.fragment_home_cover_image: {
                Intent intent = new Intent(getFragmentActivity(), MediaImageListActivity.class);
                // from_id tells the image list that the pick is for the home cover; the result
                // comes back under REQUEST_HOME_COVER.
                intent.putExtra("from_id", MediaImageListActivity.FROM.HOME_COVER.getId());
                startActivityForResult(intent, REQUEST_HOME_COVER);
                break;
            }
            case R.id.fragment_home_anniversary:
                startActivityForResult(EventListActivity.createIntent(getFragmentActivity(),
                        EventListActivity.ANNIVERSARY_SELECT_FROM_HOME), REQUEST_HOME_ANNIVERSARY);
                break;
            case R.id.fragment_home_events:
                startActivity(EventListActivity.createIntent(getFragmentActivity(), EventListActivity.NORMAL));
                break;
            case R.id.fragment_home_anniversaries:
                startActivity(EventListActivity.createIntent(getFragmentActivity(), EventListActivity.ANNIVERSARY));
                break;
            case R.id.fragment_home_tab_question:
                showSection(TAG_QUESTION);
                break;
            case R.id.fragment_home_tab_album:
                showSection(TAG_ALBUM);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result redraws, whichever request code returned it, which covers both the cover
        // and the anniversary picks.
        if (resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    /** Shows the Q&A top or the album list below the header; the other keeps its state. */
    private void showSection(String tag) {
        Fragment shown = getChildFragmentManager().findFragmentByTag(tag);
        Fragment other = getChildFragmentManager().findFragmentByTag(TAG_QUESTION.equals(tag) ? TAG_ALBUM : TAG_QUESTION);
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (shown == null) {
            // Created only on first show; later the same instance is shown again, so its scroll
            // position and state survive switching.
            shown = TAG_QUESTION.equals(tag) ? new QuestionFragment() : AlbumFragment.newInstance();
            transaction.add(R.id.fragment_home_container, shown, tag);
        } else {
            transaction.show(shown);
        }
        if (other != null) {
            transaction.hide(other);
        }
        // commitAllowingStateLoss tolerates being called after state is saved;
        // executePendingTransactions then applies the change at once, so the fragment can be
        // looked up right after, as startQuestionTutorial does.
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
        // The tab views are marked selected to match the section shown.
        getV(mRoot, R.id.fragment_home_tab_question).setSelected(TAG_QUESTION.equals(tag));
        getV(mRoot, R.id.fragment_home_tab_album).setSelected(TAG_ALBUM.equals(tag));
    }

    /** 初回チュートリアルの Q&A のステップを始める */
    public void startQuestionTutorial() {
        // showSection runs first so the Q&A fragment exists and is visible before its tutorial
        // step is called.
        showSection(TAG_QUESTION);
        ((QuestionFragment) getChildFragmentManager().findFragmentByTag(TAG_QUESTION)).showTutorialStep4();
    }

    @Override
    public void onBackPressed() {
        Fragment question = getChildFragmentManager().findFragmentByTag(TAG_QUESTION);
        // Back goes to the Q&A fragment only while it is visible; with the album showing, back
        // closes the host activity.
        if (question != null && question.isVisible()) {
            ((QuestionFragment) question).onBackPressed();
        } else {
            getFragmentActivity().finish();
        }
    }
}

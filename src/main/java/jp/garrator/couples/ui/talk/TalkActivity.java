/*
 * Hosts the talk screen: a toolbar with the partner's nickname and a menu arrow, the sticker
 * selector, and a TalkFragment in the main container. onCreate reuses a fragment that the
 * FragmentManager restored or creates a new one. It passes the launch intent's extras only to a
 * new fragment, wires the selector and a listener that animates the toolbar badge, and adds the
 * fragment only when nothing was restored. Resume, pause and back presses are forwarded to the
 * fragment. The static tapTalkMenu holds the arrow's behaviour so it can be shared, and theme
 * colours and the new badge are applied again whenever the options menu is built.
 */
package jp.garrator.couples.ui.talk;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.ChatListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.talk.helper.TalkFragmentHandler;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.StickerSticonSelectorLayout;

public class TalkActivity extends BaseActivity implements View.OnClickListener {
    public static final String KEY_BUNDLE_INITIAL_FROM = "jp.garrator.couples.KEY_BUNDLE_INITIAL_FROM";

    private Toolbar mToolbar;
    private TextView mTitleText;
    private View mActionBarOptionBtn;
    private StickerSticonSelectorLayout mStickerSticonSelector;
    private TalkFragment mTalkFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification with id 1 when the talk screen opens.
        notificationManager.cancel(1);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitleText = (TextView) findViewById(R.id.activity_talk_title_text);
        mActionBarOptionBtn = findViewById(R.id.activity_talk_menu);
        mActionBarOptionBtn.setOnClickListener(this);

        setTalkOptionMenuNewBadge();

        // The partner lookup runs before the hasPartner check, but its nickname is used only when
        // a partner exists.
        Myself myself = Myself.find();
        User partner = User.findByIdentity(myself.getPartnerId());
        if (myself.hasPartner()) {
            mTitleText.setText(partner.getNickname());
        } else {
            mTitleText.setText(getString(R.string.trial_partner_nickname));
        }
        mTitleText.setOnClickListener(this);

        // After recreation the FragmentManager has already restored the fragment, and reusing it
        // keeps a second one from being added to the container.
        TalkFragment restoredFragment = (TalkFragment) getSupportFragmentManager()
                .findFragmentById(R.id.activity_chat_main_container);
        if (mTalkFragment == null) {
            mTalkFragment = restoredFragment != null ? restoredFragment : TalkFragment.newInstance();

            mStickerSticonSelector = (StickerSticonSelectorLayout) findViewById(R.id.sticker_sticon_selector);
            mTalkFragment.setStickerSticonSelector(mStickerSticonSelector);

            {// mTalkFragmentへのパラメータ渡し
                Bundle args = getIntent().getExtras();
                // A restored fragment keeps its own arguments; extras are set only on a new
                // fragment, before it is added.
                if (args != null && restoredFragment == null) {
                    mTalkFragment.setArguments(args);
                }
            }
            // The badge turns the first half of its rotation when the menu change begins and the
            // second half when it ends.
            mTalkFragment.setListener(new ChatListener() {
                @Override
                public void onOptionMenuChange(boolean isBegin) {
                    ImageView badge = getIv(R.id.action_chat_notify_icon);
                    if (isBegin) {
                        badge.startAnimation(
                                AnimationUtils.loadAnimation(TalkActivity.this.getApplicationContext(), R.anim.half_rotate_former));
                    } else {
                        badge.startAnimation(
                                AnimationUtils.loadAnimation(TalkActivity.this.getApplicationContext(), R.anim.half_rotate_later));
                    }

                }
            });
        }

        // setThemeColor does nothing until mStickerSticonSelector is assigned, so it has to run
        // after the block above.
        setThemeColor();

        // The fragment is added only when it is new; a restored one is already in the container.
        if (restoredFragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.activity_chat_main_container, mTalkFragment);
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBarOptionBtn != null) {
            // Clears a badge animation that is still running when the screen returns.
            getIv(R.id.action_chat_notify_icon).clearAnimation();
        }
        // onShow and onHide follow the activity's resume and pause, so the fragment knows when it
        // is on screen.
        mTalkFragment.onShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTalkFragment.onHide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; building the menu is used only as a point to refresh the badge
        // and the theme.
        menu.clear();
        setTalkOptionMenuNewBadge();

        setThemeColor();

        return super.onCreateOptionsMenu(menu);
    }

    public void setThemeColor() {
        // set theme color
        if (mStickerSticonSelector != null) {
            ThemeColorItem theme = ThemeColorHelper.getTheme(this);
            // The toolbar, the menu button background and the sticker selector all take their
            // colours from the same theme item.
            mToolbar.setBackgroundColor(getResources().getColor(theme.getColorResId()));
            setHeaderColor(theme.getColorOnTapResId());
            mStickerSticonSelector.setStickerSticonSelectorBackgroundResource(theme.getColorResId());
        }
    }

    private void setHeaderColor(int colorId) {
        mActionBarOptionBtn.setBackgroundResource(colorId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_talk_title_text:
                // Tapping the title closes the talk screen.
                finish();
                break;
            case R.id.activity_talk_menu:
                tapTalkMenu(this, mTalkFragment, mActionBarOptionBtn);
                break;
            default:
                break;
        }
    }

    /** The talk menu arrow's tap, on this toolbar and on the main screen's TALK tab. */
    public static void tapTalkMenu(Context context, TalkFragment talkFragment, View menuButton) {
        // Hides the stamp panel and the keyboard, records the tap for the tutorial, removes any
        // menu tutorial, and then toggles the menu fragment.
        TalkFragmentHandler talkFragmentHandler = talkFragment.getTalkFragmentHandler();
        talkFragmentHandler.hideStampFragment();
        Utils.hideIME(context, menuButton);

        TutorialHelper.setTapChatMenuPullDown(context, true);
        TalkTutorialFragment tf = talkFragment.getTutorialFragment();
        if (tf != null) {
            tf.removeMenuTutorial(context);
        }

        if (talkFragmentHandler.isMenuFragmentVisible()) {
            talkFragmentHandler.hideMenuFragment();
        } else {
            talkFragmentHandler.showMenuFragment(context, talkFragment);
        }
        // The stored flag is cleared so setTalkOptionMenuNewBadge keeps the badge hidden from now
        // on, and the badge on the given button is hidden right away.
        App.setShowTalkArrowNewBadge(context, false);
        menuButton.findViewById(R.id.action_chat_notify_count_badge).setVisibility(View.GONE);
    }

    private void setTalkOptionMenuNewBadge() {
        if (mActionBarOptionBtn != null) {
            // Shows or hides the badge according to the stored flag; both branches are needed
            // because this runs again each time the menu is built.
            if (App.hasTalkArrowNewBadge(this)) {
                mActionBarOptionBtn.findViewById(R.id.action_chat_notify_count_badge)
                        .setVisibility(View.VISIBLE);
            } else {
                mActionBarOptionBtn.findViewById(R.id.action_chat_notify_count_badge)
                        .setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled entirely by the fragment; super is not called, so the activity does not
        // finish here unless the fragment does it.
        mTalkFragment.onBackPressed();
    }
}

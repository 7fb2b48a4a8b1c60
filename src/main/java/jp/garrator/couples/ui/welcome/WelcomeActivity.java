/*
 * First screen for users who are not logged in: a walkthrough pager that turns its own pages, and
 * two buttons, one to start as a new user and one to log in. ScrollHandler moves to the next page
 * every 4 seconds and wraps back to the first. It is posted on resume, removed on pause, paused
 * while a finger is down and restarted on release. On creation a background task loads the stored
 * Myself. When there is none, or it has no session id, the task creates a user with an empty
 * nickname, then refreshes the session holder, records the step for the tutorial and sets up GCM.
 * Taps send analytics events, with one extra event for the very first tap on either button.
 */
package jp.garrator.couples.ui.welcome;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Scroller;

import java.lang.reflect.Field;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.WelcomeWalkThroughPagerAdapter;
import jp.garrator.couples.dialog.BeforeStartDialog;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.request.UserRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;
import jp.garrator.couples.util.GCMUtil;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.HackedViewPager;
import jp.garrator.couples.view.ViewIndicator;

/**
 * 最初に表示される紹介画面。
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * onClick drops taps that come closer together than this, through its double-click check.
     */
    private static final long CLICK_DELAY_MILLS = 300;
    /**
     * Fixed duration in ms for every pager scroll, applied by the scroller installed in
     * setScrollDuration.
     */
    private static final int SCROLL_DURATION = 750;
    /**
     * Serves both as the first delay after a resume or a release and as the interval between
     * automatic page turns.
     */
    private static final int SCROLL_HANDLER_START_OFFSET = 4000;

    private HackedViewPager mViewPager;
    private WelcomeWalkThroughPagerAdapter mAdapter;
    private ViewIndicator mIndicator;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager.setDefaultValues(this, R.xml.fragment_talk_setting_preference, false);
        setContentView(R.layout.activity_welcome);
        progressBar = getPb(R.id.progress_bar);

        mViewPager = (HackedViewPager) findViewById(R.id.pager);
        mAdapter = new WelcomeWalkThroughPagerAdapter(this, false);
        mViewPager.setAdapter(mAdapter);
        // Keeps every page alive: with 4 pages, the 3 not shown stay attached, so automatic turns
        // never rebuild pages.
        mViewPager.setOffscreenPageLimit(mAdapter.getCount() - 1);
        // Must follow the assignment of mViewPager, because the reflected field is set on that
        // instance.
        setScrollDuration(); // ここでスクロールの時間を設定する。
        mIndicator = (ViewIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setPosition(0);

        getV(R.id.welcome_first_user_btn).setOnClickListener(this);
        getV(R.id.welcome_login_button).setOnClickListener(this);

        initMyself();
        // Created before onResume and before the touch listener is attached, since both use it.
        mScrollHandler = new ScrollHandler();

        GAUtil.sendEvent(this, "未ログイン初期画面", "表示", "", 0L);

        mViewPager.setOnTouchListener(this);
    }


    /**
     * Shared by both buttons, so only the first tap on either one sends the initial-tap event.
     */
    private boolean mIsFirstTap = true;

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts one delayed run. run posts itself again, so pages keep turning until
        // onPause removes it.
        mScrollHandler.postDelayed(mScrollHandler, SCROLL_HANDLER_START_OFFSET);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScrollHandler.removeCallbacks(mScrollHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScrollHandler = null;
    }

    /**
     * Acts as its own Runnable, so calling removeCallbacks(mScrollHandler) on itself cancels the
     * pending turn.
     */
    private class ScrollHandler extends Handler implements Runnable {
        public ScrollHandler() {
        }

        @Override
        public void run() {
            if (mViewPager != null && mAdapter != null) {
                int position = mViewPager.getCurrentItem();
                position++;
                // Wraps around: with 3 pages, position 2 becomes 3, which is not below the count,
                // so the pager returns to page 0.
                if (position >= mAdapter.getCount()) position = 0;
                mViewPager.setCurrentItem(position);
            }
            // Posts again even when the pager or adapter is null, which keeps the loop alive.
            postDelayed(this, SCROLL_HANDLER_START_OFFSET);
        }
    }

    private ScrollHandler mScrollHandler;

    public void setScrollDuration() {
        // Both overloads ignore the requested duration and use SCROLL_DURATION, so a swipe that
        // settles and a setCurrentItem scroll both take 750 ms.
        Scroller mScroller = new Scroller(this.getApplicationContext()) {
            @Override
            public void startScroll(int startX, int startY, int dx, int dy) {
                super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
            }

            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
            }
        };
        try {
            // ViewPager keeps its scroller in a private field, so it is swapped through
            // reflection. If the field is absent or cannot be set, the exceptions are swallowed
            // and the default scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(mViewPager, mScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }


    @Override
    public void onBackPressed() {
        int position = mViewPager.getCurrentItem();
        // Past the first page, back steps the indicator to the previous page instead of leaving
        // the screen.
        if (position > 0) {
            mIndicator.setPosition(position - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (Utils.isDoubleClickEvent(CLICK_DELAY_MILLS)) {
            return;
        }

        switch (v.getId()) {
            // 初期会員に入会
            case R.id.welcome_first_user_btn:
                GAUtil.sendEvent(WelcomeActivity.this, "未ログイン初期画面", "ボタンタップ", "スタート！", 0L);
                if (mIsFirstTap) {
                    GAUtil.sendEvent(WelcomeActivity.this, "未ログイン初期画面", "初期タップ", "スタート！", 0L);
                    mIsFirstTap = false;
                }
                // Starting as a new user goes through a confirmation dialog; only its onNext opens
                // the profile screen.
                BeforeStartDialog dialog = BeforeStartDialog.newInstance();
                dialog.setOnSelectListener(new BeforeStartDialog.OnSelectListener() {
                    @Override
                    public void onNext() {
                        startActivity(WelcomeProfileActivity.createIntent(WelcomeActivity.this, true));
                    }
                });
                dialog.show(getSupportFragmentManager());
                break;

            case R.id.welcome_login_button:
                GAUtil.sendEvent(WelcomeActivity.this, "未ログイン初期画面", "ボタンタップ", "ログイン", 0L);
                if (mIsFirstTap) {
                    GAUtil.sendEvent(WelcomeActivity.this, "未ログイン初期画面", "初期タップ", "ログイン", 0L);
                    mIsFirstTap = false;
                }
                startActivity(new Intent(WelcomeActivity.this, WelcomeLoginActivity.class));
                v.setEnabled(true);
                break;
        }

    }

    private void initMyself() {
        // Myself.find runs on the thread pool while onPostExecute runs on the main thread, so
        // createUser can update the progress bar.
        new AsyncTask<Void, Void, Myself>() {
            @Override
            protected Myself doInBackground(Void... params) {
                return Myself.find();
            }

            @Override
            protected void onPostExecute(Myself myself) {
                super.onPostExecute(myself);
                // 初期ユーザーを作成
                if (myself == null) {
                    createUser("");
                } else if (myself != null && !myself.hasSessionId()) {
                    createUser("");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void createUser(String nickname) {
        // The progress bar stays visible until one of the two listeners hides it.
        progressBar.setVisibility(View.VISIBLE);
        UserRequest.create(this, nickname, new RequestListener.SuccessListener<Myself>() {
            @Override
            public void onResponse(Myself myself) {
                progressBar.setVisibility(View.GONE);
                SessionIdHolder holder = SessionIdHolder.getInstance();
                // On success the shared session holder is refreshed before the tutorial step and
                // the GCM setup.
                holder.refreshSessionId();
                TutorialHelper.userCreate(getApplicationContext());

                // GCMの設定を行う。
                final GCMUtil gcmUtil = new GCMUtil(WelcomeActivity.this);
                gcmUtil.setGCM();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // Failure only hides the progress bar. No retry is made until initMyself runs
                // again in a later onCreate.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected String getGAScreenName() {
        return "はじめる";
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN stops the automatic turns so they do not fight a swipe; ACTION_UP restarts
        // them with the full 4 s delay.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScrollHandler.removeCallbacks(mScrollHandler);
                break;
            case MotionEvent.ACTION_UP:
                mScrollHandler.postDelayed(mScrollHandler, SCROLL_HANDLER_START_OFFSET);
                break;
        }
        // Returning false leaves the event to the pager, so swiping still works.
        return false;
    }
}

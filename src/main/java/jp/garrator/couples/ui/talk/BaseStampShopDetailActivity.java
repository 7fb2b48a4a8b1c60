/*
 * Shows one stamp pack's details and lets the user obtain it, with market-specific subclasses
 * supplying the purchase flow through initPurchaseManager and purchase. onCreate resolves the pack
 * id from a view URI or an intent extra and reads the pack from local storage off the UI thread.
 * It fetches the pack from the server when it is not stored or has no icon URL, then onPack looks
 * up the linked event channel, initializes purchasing and calls refresh to fill the views. Clicks
 * on the main button and the header button branch on the product id and the incentive item. A
 * download starts StampDownloadService and waits for its broadcast, which is received only between
 * onResume and onPause.
 */
package jp.garrator.couples.ui.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import jp.garrator.couples.Config;
import jp.garrator.couples.R;
import jp.garrator.couples.dialog.AnniversaryWebViewDialog;
import jp.garrator.couples.dialog.EventChannelDialog;
import jp.garrator.couples.dialog.PlusMemberPromotionDialog;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.ShareHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UrlSchemeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.request.ActionRequest;
import jp.garrator.couples.service.StampDownloadService;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.calendar.MyEventChannelSettingActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Subclasses implement initPurchaseManager and purchase, and may set mIsPurchased; the base class
 * never sets mIsPurchased to true, and reads it only when choosing the main button's text and its
 * click action.
 */
public abstract class BaseStampShopDetailActivity extends BaseActivity implements
        View.OnClickListener, EventChannelDialog.EventChannelDialogListener {

    /**
     * Query parameter holding the numeric pack id when the screen is opened by an ACTION_VIEW
     * intent, e.g. a URI ending in ?package_id=42 gives mPackId 42.
     */
    private static final String QUERY_PACKAGE_ID = "package_id";
    /**
     * Request code for MyEventChannelSettingActivity; it lies outside 1 to 5, which
     * onActivityResult treats as share targets.
     */
    private static final int REQUEST_EVENT_CHANNEL = 1024;
    /**
     * Passed unchanged to showPartnerInvitationActivity after a successful download.
     */
    private static final int START_OFFSET_TIME = 1000;

    private ImageView mIcon;
    private ImageView mThumbnail;
    private TextView mAuthor;
    private TextView mTitle;
    private TextView mCondition;
    private TextView mDescription;
    private Button mButton;

    /**
     * Shared ad singleton: the listener is attached in onCreate and removed in onDestroy, and
     * resume and pause are forwarded from the matching lifecycle methods.
     */
    private final VunglePub vunglePub = VunglePub.getInstance();
    /**
     * Becomes true when an ad ends or when no ad is playable on click, and then unlocks the VIDEO
     * incentive; it is held only in this field.
     */
    private boolean mIsVideoWatched = false;

    /**
     * Stays 0 when the screen is started with neither a view URI nor the PACKAGE_ID extra.
     */
    protected long mPackId;
    /**
     * Null until the background lookup or the server fetch in onCreate completes; refresh,
     * setDownloadButtonText and onClick use it without a null check, and the click listener is
     * only attached inside refresh.
     */
    private Pack mPack;
    /**
     * Looked up by the pack's calendar id in onPack and again in showEventHeaderView; null when no
     * matching channel is stored locally.
     */
    private EventChannel mEventChannel;
    /**
     * When true, a pack with a product id that the pack itself does not mark as purchased is
     * downloaded on click instead of going to purchase().
     */
    protected boolean mIsPurchased = false;

    /**
     * Set in onStop, so it records that this screen was fully covered, for example by a share
     * target; startDownload with a share target proceeds only when it is set, and clears it.
     */
    private boolean mIsMovedImplicitly = false;

    /**
     * Static, so it outlives a single instance: request code 3 sets it and the next window focus
     * change consumes it.
     */
    private static boolean isLineShare = false;

    /**
     * Chooses the subclass from Config.MARKET and passes the pack's identity as the id extra; for
     * any market other than GOOGLE and AU it returns without starting anything.
     */
    public static void startStampShopDetailActivity(Context context, Pack pack) {
        Intent intent;
        switch (Config.MARKET){
            case GOOGLE:
                intent = new Intent(context, StampShopDetailActivityForGoogle.class);
                break;
            case AU:
                intent = new Intent(context, StampShopDetailActivityForAu.class);
                break;
            default:
                return;
        }
        long packId = pack.getIdentity();
        intent.putExtra("jp.garrator.couples.PACKAGE_ID", packId);
        context.startActivity(intent);
    }

    /**
     * Same market switch as the Pack overload, for callers that only hold the id.
     */
    public static void startStampShopDetailActivity(Context context, long packId) {
        Intent intent;
        switch (Config.MARKET){
            case GOOGLE:
                intent = new Intent(context, StampShopDetailActivityForGoogle.class);
                break;
            case AU:
                intent = new Intent(context, StampShopDetailActivityForAu.class);
                break;
            default:
                return;
        }
        intent.putExtra("jp.garrator.couples.PACKAGE_ID", packId);
        context.startActivity(intent);
    }

    /**
     * Accessor for subclasses; returns null before the pack has been loaded.
     */
    protected Pack getPack() {
        return mPack;
    }

    /**
     * Sets up the ad listener and the views, resolves mPackId, then loads the pack in an AsyncTask
     * whose onPostExecute runs on the UI thread and continues to onPack. The thread pool executor
     * lets this lookup run alongside other AsyncTasks instead of queuing behind them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Vungleにイベントリスナーを設定
         */
        vunglePub.setEventListeners(vungleListener);

        setContentView(R.layout.activity_stamp_shop_detail);
        setTitle(R.string.stamp_shop_detail_title);

        /**
         * URLからの起動用
         */
        final String intentAction = getIntent().getAction();
        // An ACTION_VIEW intent carries the id in its data URI; a missing or non-numeric
        // package_id makes Long.valueOf throw NumberFormatException.
        if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW)) {
            String packageIdStr = getIntent().getData().getQueryParameter(QUERY_PACKAGE_ID);
            mPackId = Long.valueOf(packageIdStr);
        } else {
            mPackId = getIntent().getLongExtra("jp.garrator.couples.PACKAGE_ID", 0L);
        }

        /** 画像、テキストなどのセット */
        mIcon = getIv(R.id.activity_stamp_shop_detail_image);
        mThumbnail = getIv(R.id.activity_stamp_shop_detail_thumbnail_image);
        mAuthor = getTv(R.id.activity_stamp_shop_detail_author);
        mTitle = getTv(R.id.activity_stamp_shop_detail_title);
        mCondition = getTv(R.id.activity_stamp_shop_detail_incentive);
        mDescription = getTv(R.id.activity_stamp_shop_detail_description);
        mButton = getBtn(R.id.activity_stamp_shop_detail_button);

        // Local storage is read in doInBackground so the UI thread does not block; mPack is only
        // inspected in onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mPack = Pack.findByIdentity(mPackId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                /** 画面項目を初期に表示するのに必要なデータを取得, 画面の更新と購入管理の初期化をする */
                if (mPack == null || mPack.getIconImageUrl() == null) {
                    // A pack that is missing locally, or stored without an icon URL, is fetched
                    // from the server before the screen is filled; the failure listener does
                    // nothing, so the views keep their layout contents.
                    Pack.getPack(BaseStampShopDetailActivity.this, mPackId,
                            new RequestListener.SuccessListener<Pack>() {
                                @Override
                                public void onResponse(Pack pack) {
                                    mPack = pack;
                                    onPack();
                                }
                            }, new RequestListener.FailureListener() {
                                @Override
                                public void onErrorResponse(CouplesError error) {

                                }
                            });
                } else {
                    onPack();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from onPack on the UI thread after the event channel lookup and before refresh, each
     * time onPack runs.
     */
    protected abstract void initPurchaseManager();

    /**
     * Reached from onClick only when the pack has a non-empty product id, is not marked purchased,
     * and mIsPurchased is false.
     */
    protected abstract void purchase();

    /**
     * Sets the main button's text and enabled state. When isInExpiredAt is false, only an already
     * purchased pack can be downloaded; any other pack shows distribution_end, disabled. When it
     * is true, a downloaded pack is disabled, a purchased one is enabled, and otherwise the
     * incentive item decides. Example: isInExpiredAt true, not downloaded, not purchased, VIDEO,
     * no video watched yet gives the download text, disabled, until onAdEnd sets mIsVideoWatched
     * and calls this again.
     */
    protected void setDownloadButtonText() {
        if (!mPack.isInExpiredAt()) {
            if (mPack.isPurchased()) {
                if (mPack.isDownloaded()) {
                    mButton.setText(R.string.stamp_shop_detail_button_downloaded);
                    setDownloadButtonEnabled(false);
                } else {
                    mButton.setText(R.string.stamp_shop_detail_button_download);
                    setDownloadButtonEnabled(true);
                }
            } else {
                // Outside the isInExpiredAt window, an unpurchased pack can no longer be obtained.
                mButton.setText(R.string.distribution_end);
                setDownloadButtonEnabled(false);
            }
        } else {
            if (mPack.isDownloaded()) {
                mButton.setText(R.string.stamp_shop_detail_button_downloaded);
                setDownloadButtonEnabled(false);
            } else if (mPack.isPurchased()) {
                mButton.setText(R.string.stamp_shop_detail_button_download);
                setDownloadButtonEnabled(true);
            } else {
                // Only packs that are in the window, not downloaded and not purchased get here, so
                // the incentive condition alone decides whether the button works.
                switch (mPack.getIncentiveItem()) {
                    case SHARE:
                        mButton.setText(R.string.stamp_shop_detail_button_download_share);
                        setDownloadButtonEnabled(true);
                        break;
                    case EVENTCHANNEL:
                        // With no stored channel, the text is set but the enabled state is left as
                        // it was.
                        if (mEventChannel != null) {
                            if (mEventChannel.isSubscribed()) {
                                mButton.setText(R.string.stamp_shop_detail_button_download);
                                setDownloadButtonEnabled(true);
                            } else {
                                mButton.setText(R.string.stamp_shop_detail_button_download);
                                setDownloadButtonEnabled(false);
                            }
                        } else {
                            mButton.setText(R.string.stamp_shop_detail_button_download);
                        }
                        break;
                    case VIDEO:
                        if (mIsVideoWatched) {
                            mButton.setText(R.string.stamp_shop_detail_button_download);
                            setDownloadButtonEnabled(true);
                        } else {
                            mButton.setText(R.string.stamp_shop_detail_button_download);
                            setDownloadButtonEnabled(false);
                        }
                        break;
                    // A REWARD pack stays disabled here; it is unlocked after onResume rereads the
                    // pack and finds it purchased.
                    case REWARD:
                        mButton.setText(R.string.stamp_shop_detail_button_download);
                        setDownloadButtonEnabled(false);
                        break;
                    default:
                        // Covers every incentive item not listed above, including PLUS_MEMBER; the
                        // button stays enabled, and onClick decides between purchase, promotion
                        // dialog and download.
                        if (!TextUtils.isEmpty(mPack.getProductId()) && !mPack.isPurchased()) {
                            // プロダクトIDが存在するが未購入
                            if (mIsPurchased) {
                                // プロダクトIDを購入済みの場合、ダウンロードできるように
                                mButton.setText(R.string.stamp_shop_detail_button_download);
                            } else {
                                // 未購入の場合は購入できるように
                                mButton.setText(R.string.stamp_shop_detail_button_download_buy);
                            }
                            setDownloadButtonEnabled(true);
                        } else {
                            mButton.setText(R.string.stamp_shop_detail_button_download);
                            setDownloadButtonEnabled(true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Background and enabled state always change together, so a disabled button also looks
     * inactive.
     */
    private void setDownloadButtonEnabled(boolean enabled) {
        if (enabled) {
            mButton.setBackgroundResource(R.drawable.drw_btn_green);
            mButton.setEnabled(true);
        } else {
            mButton.setBackgroundResource(R.drawable.shape_corner_bg_black_004);
            mButton.setEnabled(false);
        }
    }

    /**
     * Gives subclasses a way to redraw the price label, e.g. after their purchase manager reports
     * prices; refresh sets the same text.
     */
    protected void setConditionText() {
        mCondition.setText(mPack.getDisplayPrice());
    }

    /**
     * Registers the download receiver on each resume, paired with the unregister in onPause. For
     * an unpurchased REWARD pack it also refreshes the pack list from the server, because the user
     * may be coming back from the reward app.
     */
    @Override
    public void onResume() {
        super.onResume();
        vunglePub.onResume();

        // The action string has to match the one StampDownloadService broadcasts, or the receiver
        // never fires.
        registerReceiver(receiver, new IntentFilter("jp.garrator.couples.service.stampdownload"));

        // 報酬系を受け取った場合
        if (mPack != null && mPack.getIncentiveItem() == IncentiveItem.REWARD && !mPack.isPurchased()) {
            // After the list request succeeds, the pack is reread from local storage by mPackId;
            // isFinishing stops refresh from touching the views of a screen that is closing, and
            // failures are ignored.
            Pack.getPacks(this, new RequestListener.SuccessListener<List<Pack>>() {
                @Override
                public void onResponse(List<Pack> response) {
                    mPack = Pack.findByIdentity(mPackId);
                    if (!isFinishing()) {
                        refresh();
                    }
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {

                }
            });
        }
    }

    /**
     * Unregistering here means a download broadcast sent while the screen is paused is not
     * received.
     */
    @Override
    public void onPause() {
        super.onPause();
        vunglePub.onPause();

        unregisterReceiver(receiver);
    }

    /**
     * onStop, unlike onPause, runs only when the screen is fully hidden, which is how a launched
     * share screen is detected.
     */
    @Override
    public void onStop() {
        super.onStop();

        mIsMovedImplicitly = true;
    }

    /**
     * The listener is removed before super.onDestroy, so the shared ad singleton keeps no callback
     * to this destroyed screen.
     */
    @Override
    public void onDestroy() {
        vunglePub.removeEventListeners(vungleListener);
        super.onDestroy();
    }

    /**
     * Does nothing while the pack is still null. The channel lookup finishes before
     * initPurchaseManager and refresh run in onPostExecute, so setDownloadButtonText sees the
     * stored channel for EVENTCHANNEL packs.
     */
    private void onPack() {
        if (getPack() != null) {
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    mEventChannel = EventChannel.findByIdentity(mPack.getCalendarId());

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    initPurchaseManager();

                    refresh();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills every view from mPack and attaches the click listener; it is called again after the
     * reward refetch and after the event channel settings return, so each step overwrites rather
     * than appends.
     */
    private void refresh() {
        try {
            // The catch lets an IllegalArgumentException from either image load, such as Glide
            // rejecting a destroyed activity, pass without stopping the text and button updates
            // below.
            Glide.with(this)
                    .load(mPack.getIconImageUrl())
                    .into(mIcon);

            // Once the thumbnail bitmap loads, layout params computed from the bitmap and a
            // horizontal margin of 33 replace the view's size, centred horizontally, before the
            // bitmap is set.
            Glide.with(this)
                    .load(mPack.getThumbnailImageUrl())
                    .asBitmap()
                    .into(new BitmapImageViewTarget(mThumbnail){
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            int marginX = 33;
                            LinearLayout.LayoutParams layoutParams = ImageHelper.getScaleLayoutParamWithoutMargin(getApplicationContext(), resource, marginX);
                            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                            mThumbnail.setLayoutParams(layoutParams);
                            mThumbnail.setImageBitmap(resource);
                        }
                    });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        mAuthor.setText(mPack.getAuthor());
        mTitle.setText(mPack.getTitle());
        mDescription.setText(mPack.getPackageDescription());
        mButton.setOnClickListener(this);

        setUsageExpiredString();
        // An expiry of epoch 0 means the pack has no download deadline, so the label keeps its
        // layout visibility.
        if (mPack.getDownloadExpiredAt().getTime() != new DateTime(0).getMillis()) {
            // ダウンロード期限を表示
             getTv(R.id.activity_stamp_shop_detail_download_expired).setText(expiredString(mPack.getDownloadExpiredAt().getTime()));
             getTv(R.id.activity_stamp_shop_detail_download_expired).setVisibility(View.VISIBLE);
        }
        // A header with an action button is only shown inside the isInExpiredAt window, and only
        // for EVENTCHANNEL, VIDEO and REWARD; SHARE and PLUS_MEMBER have none.
        if (mPack.isInExpiredAt()) {
            switch (mPack.getIncentiveItem()) {
                case EVENTCHANNEL:
                    showEventHeaderView();
                    break;
                case VIDEO:
                    setVideoHeaderView();
                    break;
                case REWARD:
                    setRewardHeaderView();
                    break;
            }
        }


        // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift between
        // pack types.
        if (mPack.getIncentiveItem() == IncentiveItem.PLUS_MEMBER) {
            getIv(R.id.activity_stamp_shop_detail_plus_badge).setVisibility(View.VISIBLE);
        } else {
            getIv(R.id.activity_stamp_shop_detail_plus_badge).setVisibility(View.INVISIBLE);
        }
        setDownloadButtonText();
        mCondition.setText(mPack.getDisplayPrice());
    }

    /**
     * Looks the channel up again in the background before drawing the header, so a subscription
     * changed in MyEventChannelSettingActivity shows after refresh. doInBackground assigns
     * mEventChannel, and onPostExecute then reads it.
     */
    private void showEventHeaderView() {
        new AsyncTask<Void, Void, EventChannel>() {
            @Override
            protected EventChannel doInBackground(Void... params) {
                return mEventChannel = EventChannel.findByIdentity(mPack.getCalendarId());
            }

            @Override
            protected void onPostExecute(EventChannel eventChannel) {
                super.onPostExecute(eventChannel);
                findViewById(R.id.activity_stamp_shop_detail_header_container).setVisibility(View.VISIBLE);

                getTv(R.id.activity_stamp_shop_detail_header_description).setText(mPack.getIncentiveDescription());

                setUsageExpiredString();
                if (mPack.getDownloadExpiredAt().getTime() != new DateTime(0).getMillis()) {
                    getTv(R.id.activity_stamp_shop_detail_header_download_expired).setText(expiredString(mPack.getDownloadExpiredAt().getTime()));
                }

                final View container = findViewById(R.id.activity_stamp_shop_detail_header_button_container);
                final ImageView iv = getIv(R.id.activity_stamp_shop_detail_header_button_image);
                final TextView tv = getTv(R.id.activity_stamp_shop_detail_header_button_text);
                // A channel that is not stored locally is treated as not subscribed. Its button
                // opens nothing, because the channel dialog needs the stored channel.
                if (mEventChannel != null && mEventChannel.isSubscribed()) {
                    container.setBackgroundResource(R.drawable.shape_corner_bg_black_004);
                    container.setOnClickListener(null);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.icon_calendar));
                    iv.setColorFilter(Color.DKGRAY);
                    tv.setText(R.string.calendar_added);
                    tv.setTextColor(Color.DKGRAY);
                } else {
                    container.setBackgroundResource(R.drawable.drw_btn_green);
                    container.setOnClickListener(mEventChannel != null ? BaseStampShopDetailActivity.this : null);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.icon_channel_add));
                    iv.setColorFilter(Color.WHITE);
                    tv.setText(R.string.add_calendar);
                    tv.setTextColor(Color.WHITE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The reward button's text comes from the pack; once the pack is purchased the button turns
     * grey and has no click listener, otherwise onClick handles it as REWARD.
     */
    private void setRewardHeaderView() {
        findViewById(R.id.activity_stamp_shop_detail_header_container).setVisibility(View.VISIBLE);

        getTv(R.id.activity_stamp_shop_detail_header_description).setText(mPack.getIncentiveDescription());

        setUsageExpiredString();
        if (mPack.getDownloadExpiredAt().getTime() != new DateTime(0).getMillis()) {
            getTv(R.id.activity_stamp_shop_detail_header_download_expired).setText(expiredString(mPack.getDownloadExpiredAt().getTime()));
        }

        final View container = findViewById(R.id.activity_stamp_shop_detail_header_button_container);
        // The reward header has no icon, so the image view is removed from the layout.
        getIv(R.id.activity_stamp_shop_detail_header_button_image).setVisibility(View.GONE);
        final TextView tv = getTv(R.id.activity_stamp_shop_detail_header_button_text);
        tv.setText(mPack.getIncentiveButtonText());
        if (mPack.isPurchased()) {
            container.setBackgroundResource(R.drawable.shape_corner_bg_black_004);
            container.setOnClickListener(null);
            tv.setTextColor(Color.DKGRAY);
        } else {
            container.setBackgroundResource(R.drawable.drw_btn_green);
            container.setOnClickListener(this);
            tv.setTextColor(Color.WHITE);
        }
    }

    /**
     * Both branches hide the icon; the button turns grey and has no listener once the pack is
     * purchased or a video has been watched, otherwise a click goes to the VIDEO case in onClick.
     */
    private void setVideoHeaderView() {
        findViewById(R.id.activity_stamp_shop_detail_header_container).setVisibility(View.VISIBLE);
        getTv(R.id.activity_stamp_shop_detail_header_description).setText(mPack.getIncentiveDescription());

        if (mPack.isPurchased()
                || mIsVideoWatched
                ) {
            final View container = findViewById(R.id.activity_stamp_shop_detail_header_button_container);
            container.setBackgroundResource(R.drawable.shape_corner_bg_black_004);
            container.setOnClickListener(null);
            getIv(R.id.activity_stamp_shop_detail_header_button_image).setVisibility(View.GONE);
            final TextView tv = getTv(R.id.activity_stamp_shop_detail_header_button_text);
            tv.setText(R.string.saw_videos);
            tv.setTextColor(Color.DKGRAY);
        } else {
            final View container = findViewById(R.id.activity_stamp_shop_detail_header_button_container);
            container.setBackgroundResource(R.drawable.drw_btn_green);
            container.setOnClickListener(this);
            getIv(R.id.activity_stamp_shop_detail_header_button_image).setVisibility(View.GONE);
            final TextView tv = getTv(R.id.activity_stamp_shop_detail_header_button_text);
            tv.setText(R.string.see_videos);
            tv.setTextColor(Color.WHITE);
        }
    }

    /**
     * Builds the deadline label as the start string, the date in Joda's long date format for the
     * default locale and time zone, then the end string.
     */
    private String expiredString(long expiredAt) {
        DateTime dateTime = new DateTime(expiredAt);
        return getString(R.string.stamp_shop_download_expired_start) + dateTime.toString(DateTimeFormat.longDate()) + getString(R.string.stamp_shop_download_expired_end);
    }

    /**
     * A usage expiry of 0 shows nothing_expire_date; any other time shows the expired_date label
     * followed by the long date, e.g. the label plus the date in the default locale's long format.
     */
    private void setUsageExpiredString() {
        if (mPack.getUsageExpiredAt().getTime() == 0L) {
            getTv(R.id.activity_stamp_shop_detail_limit).setText(R.string.nothing_expire_date);
        } else {
            DateTime dateTime = new DateTime(mPack.getUsageExpiredAt().getTime());
            String limit = getString(R.string.expired_date);
            String date = dateTime.toString(DateTimeFormat.longDate());
            getTv(R.id.activity_stamp_shop_detail_limit).setText(limit + date);
        }
    }

    /**
     * Checks connectivity a second time, then starts the download service with the pack id, zip
     * URL and share target, and shows the progress bar until the receiver hides it.
     */
    private void downloadZip(String shareOn) {
        if (!isConnected()) {
            ToastHelper.longMessage(this, getApplicationContext().getString(R.string.stamp_shop_detail_network_not_connected));
            return;
        }
        Intent intent = StampDownloadService.createIntent(this, mPackId, mPack.getZipUrl(), shareOn, true);
        startService(intent);
        setProgressBarVisibility(View.VISIBLE);
    }

    /**
     * Request codes 1, 2, 4 and 5 start a download tagged with their share target whatever the
     * result code, and startDownload still requires that the share screen stopped this one. Code 3
     * only sets isLineShare, and the download waits for onWindowFocusChanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // facebookに共有させる
                startDownload("facebook");
                break;
            case 2:
                // twitterに共有させる
                startDownload("twitter");
                break;
            case 3:
                isLineShare = true;
                break;
            case 4:
                startDownload("sms");
                break;
            case 5:
                startDownload("mail");
                break;
            // Only RESULT_OK refreshes the screen; if the result also carries extras, a modal web
            // view dialog opens with the returned URL and size, and a missing size defaults to 0.
            case REQUEST_EVENT_CHANNEL:
                if (resultCode == RESULT_OK) {
                    refresh();

                    if (data != null && data.getExtras() != null) {
                        String modalUrl = data.getStringExtra("key_modal_url");
                        int modalWidth = data.getIntExtra("key_modal_size_width", 0);
                        int modalHeight = data.getIntExtra("key_modal_size_height", 0);

                        // モーダルウェブビューの表示
                        AnniversaryWebViewDialog dialog = AnniversaryWebViewDialog.newInstance(modalUrl, modalWidth, modalHeight);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, null);
                        // commitAllowingStateLoss avoids the IllegalStateException a normal commit
                        // throws if the state has already been saved.
                        ft.commitAllowingStateLoss();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Utils.isDoubleClickEvent filters repeated taps before any branch. The main button checks the
     * product id first, so a pack that has a product id and is not marked purchased goes to
     * purchase or download whatever its incentive item. The header button branches only on the
     * incentive item.
     */
    @Override
    public void onClick(View v) {
        if (!Utils.isDoubleClickEvent()) {
            switch (v.getId()) {
                case R.id.activity_stamp_shop_detail_button:
                    if (!TextUtils.isEmpty(mPack.getProductId()) && !mPack.isPurchased()) {
                        // プロダクトIDが存在するが未購入
                        if (mIsPurchased) {
                            // プロダクトIDを購入済みの場合、ダウンロードできるように
                            startDownload(null);
                        } else {
                            // 未購入の場合は購入できるように
                            purchase();
                        }
                    } else {
                        // それ以外はインセンティブの種類に応じた挙動
                        if (mPack.getIncentiveItem() == IncentiveItem.SHARE) {
                            if (mPack.isPurchased()) {
                                // 購入済みならば、そのままダウンロード
                                startDownload(null);
                            } else {
                                // 共有するかの選択ダイアログ表示
                                ShareHelper.showShareListDialog(this);
                            }
                        } else if (mPack.getIncentiveItem() == IncentiveItem.PLUS_MEMBER) {
                            // Plus members download directly; others see the promotion dialog and
                            // nothing is downloaded.
                            App app = App.find();
                            if (app.isPlusMember()) {
                                // プラス会員の場合はそのままダウンロード
                                startDownload(null);
                            } else {
                                // 含まれないユーザーは、プラス会員プロモーション
                                PlusMemberPromotionDialog promotionDialog = PlusMemberPromotionDialog.newInstance();
                                getSupportFragmentManager().beginTransaction()
                                        .add(promotionDialog, null)
                                        .commitAllowingStateLoss();
                            }
                        } else {
                            // EVENTCHANNEL, VIDEO and REWARD packs get here only once
                            // setDownloadButtonText has enabled the button, so the click downloads
                            // directly.
                            startDownload(null);
                        }
                    }
                    break;
                case R.id.activity_stamp_shop_detail_header_button_container:
                    switch (mPack.getIncentiveItem()) {
                        case EVENTCHANNEL:
                            // The dialog reports a subscription back through
                            // onSubscribeEventChannel.
                            EventChannelDialog dialog = EventChannelDialog.newInstance(mPack.getCalendarId());
                            getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
                            break;
                        case VIDEO:
                            // Plays the ad with sound disabled when one is available; otherwise
                            // the video counts as watched at once, and the header and main button
                            // are redrawn.
                            if (vunglePub.isAdPlayable()) {
                                final AdConfig overrideConfig = new AdConfig();
                                overrideConfig.setSoundEnabled(false);
                                vunglePub.playAd(overrideConfig);
                            } else {
                                mIsVideoWatched = true;
                                setVideoHeaderView();
                                setDownloadButtonText();
                            }
                            break;
                        case REWARD:
                            // A non-null launch intent means the reward app is installed:
                            // ALREADY_INSTALLED is reported and that app is opened. Otherwise
                            // JUMP_STORE is reported and the target comes from the pack's link
                            // URL.
                            Intent intent = getPackageManager().getLaunchIntentForPackage(mPack.getIncentiveAppId());
                            if (intent != null) {
                                // すでに存在する場合
                                ActionRequest.rewardAction(mPack, ActionRequest.ActionType.ALREADY_INSTALLED);
                            } else {
                                ActionRequest.rewardAction(mPack, ActionRequest.ActionType.JUMP_STORE);
                                String linkUrl = mPack.getIncentiveLinkUrl();
                                // For open_browser links the url parameter is URL-decoded before
                                // viewing, e.g. a%20b becomes a b; if UTF-8 decoding is
                                // unsupported, nothing opens.
                                if (linkUrl.startsWith("jp.garrator.couples://open_browser")) {
                                    String uriString = (String) UrlSchemeHelper.getParamMap(linkUrl).get("url");
                                    try {
                                        String decodedUri = URLDecoder.decode(uriString, "UTF-8");
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUri));
                                    } catch (UnsupportedEncodingException e) {
                                        intent = null;
                                    }
                                } else if (linkUrl.startsWith("jp.garrator.couples://open_store_in_app")) {
                                    String appId = (String) UrlSchemeHelper.getParamMap(linkUrl).get("app_id");
                                    Uri uri = Uri.parse("market://details?id=" + appId);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                } else {
                                    // A link with any other prefix opens nothing, though the
                                    // JUMP_STORE action has already been reported.
                                    intent = null;
                                }
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Called by EventChannelDialog; the settings screen's result comes back to onActivityResult
     * under REQUEST_EVENT_CHANNEL.
     */
    @Override
    public void onSubscribeEventChannel(long eventChannelId) {
        Intent intent = MyEventChannelSettingActivity.createIntent(this, eventChannelId);
        startActivityForResult(intent, REQUEST_EVENT_CHANNEL);
    }

    /**
     * A null shareOn is a direct download and always proceeds, and it also clears the flag. A
     * non-null share target proceeds only if onStop ran since the last call, and the flag is
     * cleared so the same share cannot trigger twice. Example: user picks the request code 2
     * target, the share screen covers this one (onStop sets the flag), the result arrives, and the
     * download starts tagged twitter.
     */
    protected void startDownload(String shareOn) {
        // 各々の共有結果のintentが返ってくるから、そこでダウンロード開始する
        if (shareOn != null && !mIsMovedImplicitly) return;
        mIsMovedImplicitly = false;

        if (!isConnected()) {
            ToastHelper.longMessage(this, getApplicationContext().getString(R.string.stamp_shop_detail_network_not_connected));
            return;
        }

        // Download処理開始
        downloadZip(shareOn);
        // Download状態に切り替え
        Button button = getBtn(R.id.activity_stamp_shop_detail_button);
        // The button and the home button stay disabled until the receiver's failure branch enables
        // them again; on success the screen finishes instead.
        button.setEnabled(false);
        button.invalidate();
        getActionBar().setHomeButtonEnabled(false);

        // The pack is marked downloaded and saved in the background right after the service
        // starts, without waiting for its result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mPack.setDownloaded(true);
                mPack.saveData();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shown by downloadZip and hidden by either branch of the receiver.
     */
    protected void setProgressBarVisibility(int visibility){
        findViewById(R.id.activity_stamp_shop_detail_progress_bar).setVisibility(visibility);
    }

    /**
     * Reads the service's result code. On RESULT_OK it shows a success toast and the partner
     * invitation flow, which finishes this screen when done. Any other value, including a missing
     * result key (getInt returns 0, not RESULT_OK's -1), shows a failure toast and enables the
     * buttons again. A broadcast without extras is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if(bundle.getInt("result") == RESULT_OK){
                    setProgressBarVisibility(View.GONE);
                    ToastHelper.longMessage(BaseStampShopDetailActivity.this, getApplicationContext().getString(R.string.stamp_shop_download_success));
                    PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(BaseStampShopDetailActivity.this, PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_STAMP_DL_INVITATION, new PartnerInvitationHelper.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            finish();
                        }
                    }, START_OFFSET_TIME);
                }else{
                    ToastHelper.longMessage(BaseStampShopDetailActivity.this, getApplicationContext().getString(R.string.stamp_shop_download_failure));
                    setProgressBarVisibility(View.GONE);
                    getBtn(R.id.activity_stamp_shop_detail_button).setEnabled(true);
                    getActionBar().setHomeButtonEnabled(true);
                }
            }
        }
    };

    /**
     * Returns false when there is no active network, and otherwise whether that network reports
     * itself connected.
     */
    private boolean isConnected(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back handling.
        super.onBackPressed();
    }

    /**
     * LINEシェアの事後処理
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returns when the share screen for request code 3 closes; the flag is consumed
        // once, and startDownload still requires that onStop ran.
        super.onWindowFocusChanged(hasFocus);

        if (isLineShare) {
            startDownload("line");
            isLineShare = false;
        }
    }

    /**
     * Vungleの広告再生のリスナー
     */
    private final EventListener vungleListener = new EventListener() {
        // Only onAdEnd changes state; the other callbacks just log.
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            LogUtils.LOGD("Vungle", "onVideoView");
        }

        @Override
        public void onAdStart() {
            LogUtils.LOGD("Vungle", "onAdStart");
        }

        @Override
        public void onAdUnavailable(String reason) {
            LogUtils.LOGD("Vungle", "onAdUnavailable " + reason);
        }

        @Override
        public void onAdEnd(final boolean wasCallToActionClicked) {
            LogUtils.LOGD("Vungle", "onAdEnd" + wasCallToActionClicked);
            // The update goes through runOnUiThread because it writes mIsVideoWatched and redraws
            // views, which must happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsVideoWatched = true;
                    setVideoHeaderView();
                    setDownloadButtonText();
                }
            });
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            LogUtils.LOGD("Vungle", "onAdPlayableChanged " + isAdPlayable);
        }
    };

    /**
     * Returns a fixed screen name string to the base activity.
     */
    @Override
    protected String getGAScreenName() {
        return "スタンプ情報";
    }
}

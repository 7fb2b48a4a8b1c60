/*
 * Shows a dialog that fetches an invitation payload (message, URL, expiry) from the server and
 * lets the user share it by one of three channels. The raw JSON reply is cached in static fields
 * that every instance of this dialog shares, and it is reused until it expires. onCreateView binds
 * the views, wires the clicks, starts createInvite, and posts a layout pass that measures the icon
 * positions for the balloon pointer. The icons, the pager pages and the positive button all use
 * the same indices LINE, MAIL and URL, so tapping an icon moves the pager and each page change
 * updates the button text, the footer text and the balloon position. The sharing itself is left to
 * an OnShareButtonClickListener set by the host; failures show an error area whose reload button
 * runs createInvite again.
 */
package jp.garrator.couples.dialog;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.BuildConfig;
import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.request.InviteRequest;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.view.BalloonLineView;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInvitationDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Page indices that are also the positions in the list built by onSetPagerData and the switch
     * cases throughout, so the order 0, 1, 2 must match that list.
     */
    public static final int LINE = 0;   // ｌｉｎｅ
    public static final int MAIL = 1;   // ｍａｉｌ
    public static final int URL  = 2;   // ｕｒｌ

    private View mView;
    private Button mPositiveButton;
    private ProgressBar mProgressBar;
    private ImageView mImageLineView;
    private ImageView mImageMailView;
    private ImageView mImageCopyUrlView;
    private ViewPager mPager;
    private Invite mInvite;
    /**
     * Balloon translations for each icon; they are computed once in the runnable posted by
     * onImagePositionSet and are 0 until it runs.
     */
    private int mLineX;
    private int mMailX;
    private int mUrlCopyX;
    private BalloonLineView mBalloonLineView;
    private TextView mTextViewConfirm;
    /**
     * Shared by every instance: the last accepted reply and the time it was stored. They are
     * cleared by clearCache, by createInvite on expiry, and when a reply has incomplete data.
     */
    private static long sLoadedTime;
    private static JSONObject sInstance;
    private LinearLayout mDialogPartneriInviteLayout;
    private Button mDialogFragmentPartnerIntitationReload;
    private LinearLayout mErrLayoutArea;
    /**
     * Always true here; it makes icon taps scroll the pager with animation.
     */
    private boolean mIsAnimation = true;

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Keeps the three dependent UI parts in step with the page. This listener is attached only
        // after onSetPagerData resets the pager to page 0, so that reset does not reach these
        // handlers.
        @Override
        public void onPageSelected(int position) {
            onPositiveButtonTextChange(position);
            onFooterConfirmTextChange(position);
            onBalloonLinePositionChange(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public static PartnerInvitationDialog newInstance() {
        return new PartnerInvitationDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be found before onClickListenerSet and createInvite run, because both of
        // them use these fields.
        mView = inflater.inflate(R.layout.dialog_fragment_partner_invite, container, false);
        mImageLineView        = (ImageView) mView.findViewById(R.id.welcome_invite_partner_line);
        mImageMailView        = (ImageView) mView.findViewById(R.id.welcome_invite_partner_mail);
        mImageCopyUrlView     = (ImageView) mView.findViewById(R.id.welcome_invite_partner_copy_url);
        mPager                = (ViewPager) mView.findViewById(R.id.pager);
        mPositiveButton       = (Button)    mView.findViewById(R.id.dialog_fragment_location_info_ok_button);
        mTextViewConfirm      = (TextView)  mView.findViewById(R.id.dialog_partner_invite_confirm);
        mBalloonLineView      = (BalloonLineView) mView.findViewById(R.id.balloon_line_view);
        mDialogPartneriInviteLayout = (LinearLayout) mView.findViewById(R.id.dialog_partner_invite_layout);
        mProgressBar        = (ProgressBar) mView.findViewById(R.id.dialog_partner_invite_bar);
        mErrLayoutArea      = (LinearLayout) mView.findViewById(R.id.err_layout_area);
        mDialogFragmentPartnerIntitationReload = (Button) mView.findViewById(R.id.dialog_fragment_partner_intitation_reload);
        onClickListenerSet(mView);
        createInvite();
        onImagePositionSet();
        return mView;
    }

    /**
     * キャッシュクリア.
     */
    public static void clearCache() {
        // With sInstance null, the cache check in createInvite always refetches, whatever the
        // time.
        sLoadedTime = 0;
        sInstance = null;
    }

    private void onClickListenerSet(View view) {
        view.findViewById(R.id.dialog_fragment_location_info_cancel_button).setOnClickListener(this);
        mImageLineView.setOnClickListener(this);
        mImageMailView.setOnClickListener(this);
        mImageCopyUrlView.setOnClickListener(this);
        mPositiveButton.setOnClickListener(this);
        mDialogFragmentPartnerIntitationReload.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_invite_partner_line:
                mPager.setCurrentItem(LINE , mIsAnimation);
                break;
            case R.id.welcome_invite_partner_mail:
                mPager.setCurrentItem(MAIL , mIsAnimation);
                break;
            case R.id.welcome_invite_partner_copy_url:
                mPager.setCurrentItem(URL , mIsAnimation);
                break;
            // The cancel button is looked up only in onClickListenerSet and is not kept in a
            // field, because it only needs its click.
            case R.id.dialog_fragment_location_info_cancel_button:
                dismiss();
                break;
            case R.id.dialog_fragment_partner_intitation_reload:
                // Hides the error area before retrying; createInvite then shows the progress bar
                // again.
                mErrLayoutArea.setVisibility(View.GONE);
                createInvite();
                break;
            case R.id.dialog_fragment_location_info_ok_button:
                // Taps are ignored while a load is in progress, when mInvite may still be null.
                // After a failure, the button is disabled by onErrInvitationButtonExpiration
                // instead.
                if (mProgressBar.getVisibility() == View.GONE) {
                    onPositiveButtonClickAction(mPager.getCurrentItem());
                }
                break;
        }
    }

    private void onPositiveButtonTextChange(int position) {
        switch (position) {
            case LINE:
                mPositiveButton.setText(getResources().getString(R.string.dialog_partner_invite_post_line));
                break;
            case MAIL:
                mPositiveButton.setText(getResources().getString(R.string.dialog_partner_invite_post_mail));
                break;
            case URL:
                mPositiveButton.setText(getResources().getString(R.string.dialog_partner_invite_share_url));
                break;
        }
    }

    /**
     * LINE and MAIL share the same confirm text; only URL differs.
     */
    private void onFooterConfirmTextChange(int position) {
        switch (position) {
            case LINE:
                mTextViewConfirm.setText(getResources().getString(R.string.dialog_partner_invite_confirm));
                break;
            case MAIL:
                mTextViewConfirm.setText(getResources().getString(R.string.dialog_partner_invite_confirm));
                break;
            case URL:
                mTextViewConfirm.setText(getResources().getString(R.string.dialog_partner_invite_share_confirm));
                break;
        }
    }

    /**
     * LINE and MAIL pass the message and URL passes the link. Without a listener, the tap does
     * nothing.
     */
    private void onPositiveButtonClickAction(int position) {
        switch (position) {
            case LINE:
                if (mOnShareButtonClickListener != null) {
                    mOnShareButtonClickListener.onShareLine(mInvite.inviteMessage);
                }
                break;
            case MAIL:
                if (mOnShareButtonClickListener != null) {
                    mOnShareButtonClickListener.onShareMail(mInvite.inviteMessage);
                }
                break;
            case URL:
                if (mOnShareButtonClickListener != null) {
                    mOnShareButtonClickListener.onShareUrl(mInvite.inviteUrl);
                }
                break;
        }
    }

    /**
     * The cache lifetime is five minutes on staging builds and one hour otherwise. For example,
     * data stored at time T in a non-staging build is reused until T plus 1 h; at exactly T plus 1
     * h the <= comparison triggers a refetch.
     */
    private void createInvite() {
        mProgressBar.setVisibility(View.VISIBLE);
        long loadFrequency;
        if (BuildConfig.SERVER_TYPE == ServerUrlHolder.ServerType.STAGING) {
            loadFrequency = TimeHelper.getFiveMinutes();
        } else {
            loadFrequency = TimeHelper.getOneHour();
        }

        // キャッシュが無いか有効期限切れなら再取得する
        if (sInstance == null || sLoadedTime + loadFrequency <= System.currentTimeMillis()){
            // Dropping the expired reply first means it is not reused, even if this request fails.
            sInstance = null;
            InviteRequest.create(getContext(),
                    new RequestListener.SuccessListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A null context means the dialog is no longer attached when the reply
                            // arrives, so all view work is skipped.
                            if (getContext() != null) {
                                mProgressBar.setVisibility(View.GONE);
                                mInvite = new Invite();
                                mInvite.parse(response);
                                // Only replies whose message, URL and HTML message are all
                                // non-empty are cached and enable the buttons. Otherwise the cache
                                // stays null and the error area is shown, but the pager is still
                                // filled with whatever was parsed.
                                if (mInvite.hasInviteData()) {
                                    sLoadedTime = System.currentTimeMillis();
                                    sInstance = response;
                                    onErrInvitationButtonExpiration(true);
                                    // パートナー招待ボタンの有効期限設定
                                    if(PartnerInvitationHelper.getPartnerExpirationDate(getContext()) != mInvite.expireDateMillis) {
                                        SharedPreferencesHelper.save(getContext(), "SP_KEY_INVITE_MAIL_SEND",false);
                                    }
                                    PartnerInvitationHelper.setPartnerExpirationDate(getContext(), mInvite.expireDateMillis);
                                } else {
                                    sInstance = null;
                                    onErrInvitationButtonExpiration(false);
                                }
                                onSetPagerData();
                                ShareText.refreshMaster(getContext());
                            }
                        }
                    },
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            // On failure, mInvite is left unchanged and the pager is not refilled;
                            // sInstance is already null from the clear step above.
                            if (getContext() != null) {
                                mProgressBar.setVisibility(View.GONE);
                                onErrInvitationButtonExpiration(false);
                            }
                        }
                    });
        } else {
            // On a cache hit, the stored JSON is parsed again into a fresh Invite with no network
            // call, and the enabled state and error area are left as they are.
            mInvite = new Invite();
            mInvite.parse(sInstance);
            ShareText.refreshMaster(getContext());
            onSetPagerData();
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void onSetPagerData() {
        // The list order must match LINE, MAIL, URL: the message twice, then the URL, so the
        // adapter has three pages.
        ArrayList<String> dataList = new ArrayList<>();
        dataList.add(mInvite.inviteMessage);
        dataList.add(mInvite.inviteMessage);
        dataList.add(mInvite.inviteUrl);
        PartnerInvitationPagerAdapter adapter = new PartnerInvitationPagerAdapter(getContext(), dataList);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(mOnPageChangeListener);
        // The URL page's own share button reports the formatted expiry along with the URL.
        adapter.setOnPartnerInvitationClickListener(new OnPartnerInvitationClickListener() {
            @Override
            public void onClick() {
                if (mOnShareButtonClickListener != null) {
                    mOnShareButtonClickListener.onShareUrlCopy(mInvite.expireDate, mInvite.inviteUrl);
                }
            }
        });
    }

    private void onImagePositionSet(){
        final int[] anchorPos = new int[2];
        // The work is posted to the view's queue so that it runs after layout, when widths and
        // on-screen positions are known.
        mView.post(new Runnable() {
            @Override
            public void run() {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point p = new Point();
                display.getSize(p);

                // ダイアログが大きいのでよこの余白を計算する
                final int relativePosition = (p.x - mDialogPartneriInviteLayout.getWidth()) / 2;

                mImageLineView.getLocationOnScreen(anchorPos);
                // The icon's screen x minus the side gap gives its x inside the dialog; adding
                // half the icon width and subtracting half the balloon size centres the balloon
                // under it. For example, 200 - 90 + 100/2 - 40/2 = 140.
                mLineX = anchorPos[0] - relativePosition//画面のよこ余白 - 画面の大きさ とポジションの計算
                        + mImageLineView.getWidth() / 2                     // line画像の半分を計算
                        - (int) mBalloonLineView.getViewSize() / 2;   // 吹き出し画像の半分を計算
                mImageMailView.getLocationOnScreen(anchorPos);
                mMailX = anchorPos[0] - relativePosition
                        + mImageMailView.getWidth() / 2
                        - (int) mBalloonLineView.getViewSize() / 2;
                mImageCopyUrlView.getLocationOnScreen(anchorPos);
                mUrlCopyX = anchorPos[0] - relativePosition
                        + mImageCopyUrlView.getWidth() / 2
                        - (int) mBalloonLineView.getViewSize() / 2;
                // Starts the balloon under LINE to match page 0.
                onBalloonLinePositionChange(LINE);
            }
        });
    }

    private void onBalloonLinePositionChange(int position) {
        switch (position) {
            case LINE:
                mBalloonLineView.setTranslationX(mLineX);
                break;
            case MAIL:
                mBalloonLineView.setTranslationX(mMailX);
                break;
            case URL  :
                mBalloonLineView.setTranslationX(mUrlCopyX);
                break;
        }
    }

    /**
     * Holds one parsed invitation reply. It is an inner class because parse uses the fragment's
     * getString.
     */
    public class Invite {
        public String inviteUrl;
        public String inviteMessage;
        public String inviteMessageHtml;
        public String expireDate;
        public long expireDateMillis;

        private final String INVITE_URL_KEY = "invite_url";
        private final String INVITE_MESSAGE_KEY = "invite_message";
        private final String INVITE_MESSAGE_HTML_KEY = "invite_message_html";
        private final String EXPIRED_AT_KEY = "expired_at";

        /**
         * A missing key throws JSONException, which is caught and printed. Fields read before that
         * key keep their new values, and later ones keep their old values (null or 0 on a fresh
         * Invite). The keys are read in the order URL, message, HTML, expiry.
         */
        public void parse(JSONObject object) {
            try {
                inviteUrl = object.getString(INVITE_URL_KEY);
                inviteMessage = object.getString(INVITE_MESSAGE_KEY);
                inviteMessageHtml = object.getString(INVITE_MESSAGE_HTML_KEY);
                // expired_at is in seconds and is scaled to milliseconds; for example, 1000
                // becomes 1000000.
                expireDateMillis = object.getLong(EXPIRED_AT_KEY) * 1000;
                Date expiredDateTime = new Date(expireDateMillis);
                // getString resolves against the enclosing fragment, so parse needs the fragment
                // to be attached.
                expireDate = CalendarHelper.getStringFromDate(expiredDateTime, getString(R.string.date_yyyy_m_d_hh_mm));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Checks only the three strings; the expiry value plays no part in this check.
         */
        private boolean hasInviteData() {
            return !TextUtils.isEmpty(inviteMessage)
                    && !TextUtils.isEmpty(inviteUrl)
                    && !TextUtils.isEmpty(inviteMessageHtml);
        }
    }

    public void setOnShareButtonClickListener(OnShareButtonClickListener onShareButtonClickListener) {
        this.mOnShareButtonClickListener = onShareButtonClickListener;
    }
    public OnShareButtonClickListener mOnShareButtonClickListener;

    public interface OnShareButtonClickListener {
        void onShareLine(String inviteMessage);
        void onShareMail(String inviteMessage);
        void onShareUrl(String inviteUrl);
        void onShareUrlCopy(String expireDate, String inviteUrl);
    }

    /**
     * Builds one page per list entry. The URL page shows the link text and a share button, and the
     * other pages show the message body.
     */
    public class PartnerInvitationPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private List<String> mStrPartnerInvateComment;
        private LayoutInflater mInflater;
        private Button mUrlShareButton;
        private OnPartnerInvitationClickListener mOnPartnerInvitationClickListener;

        public PartnerInvitationPagerAdapter(Context context, List<String> strPartnerInvatationComment) {
            mStrPartnerInvateComment = strPartnerInvatationComment;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mInflater.inflate(R.layout.item_partner_invatation, container, false);
            TextView textBodyText = (TextView) view.findViewById(R.id.text_body_text);
            TextView url_text = (TextView) view.findViewById(R.id.url_text);
            // Every page's button gets this click handler, but it is visible only on the URL page,
            // and the field always holds the button from the page inflated most recently.
            mUrlShareButton = (Button) view.findViewById(R.id.dialog_fragment_url_share_button);
            mUrlShareButton.setOnClickListener(this);

            // The page type is chosen by comparing the position with URL, so the adapter relies on
            // the list order set in onSetPagerData.
            if (position == URL) {
                url_text.setText(mStrPartnerInvateComment.get(position));
                mUrlShareButton.setVisibility(View.VISIBLE);
                url_text.setVisibility(View.VISIBLE);
                textBodyText.setVisibility(View.GONE);
            } else {
                textBodyText.setText(mStrPartnerInvateComment.get(position));
                mUrlShareButton.setVisibility(View.GONE);
                url_text.setVisibility(View.GONE);
                textBodyText.setVisibility(View.VISIBLE);
            }
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return mStrPartnerInvateComment.size();
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the page view itself.
            return view.equals(object);
        }

        public void setOnPartnerInvitationClickListener(OnPartnerInvitationClickListener onPartnerInvitationClickListener) {
            this.mOnPartnerInvitationClickListener = onPartnerInvitationClickListener;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_fragment_url_share_button:
                    if (mOnPartnerInvitationClickListener != null) {
                        mOnPartnerInvitationClickListener.onClick();
                    }
                    break;
            }
        }
    }
    public interface OnPartnerInvitationClickListener {
        void onClick();
    }

    /**
     * true enables the positive button and the three icons and hides the error area. false
     * disables them and shows the error area with its reload button; the pager can still be
     * swiped.
     */
    private void onErrInvitationButtonExpiration(boolean visibility){
        mPositiveButton.setEnabled(visibility);
        mImageLineView.setEnabled(visibility);
        mImageMailView.setEnabled(visibility);
        mImageCopyUrlView.setEnabled(visibility);
        if (visibility) {
            mErrLayoutArea.setVisibility(View.GONE);
        } else {
            mErrLayoutArea.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Builds the members' menu: a cover image over a WebView banner and six tiles driven by the
 * PlusMemberMenu enum. onCreateView binds each tile's listener, tag, images and label from its
 * entry, while onViewCreated sizes and loads the banner later, and the cover fades out once the
 * page finishes. A tile tap opens that entry's page in WebActivity, except that the first two
 * tiles, for a user whose partner id is -1, open PlusRecommendedActivity and, when it returns, the
 * partner invitation screen.
 */
package jp.garrator.couples.ui.plus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.PartnerInvitationActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.util.Utils;

public class PlusMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for PlusRecommendedActivity, matched in onActivityResult.
     */
    private static final int REQUEST_PLUS_RECOMMENDED_ACTIVITY = 105;
    private WebView mWebView;
    private ImageView mCoverImage;

    public static Fragment newInstance() {
        return new PlusMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_plus_menu, container, false);
        root.findViewById(R.id.title_arrow_image).setOnClickListener(this);
        mCoverImage = (ImageView) root.findViewById(R.id.fragment_plus_menu_cover);
        mWebView = (WebView) root.findViewById(R.id.fragment_plus_menu_webview);
        // The cover image sits over the WebView until the banner page finishes loading and then
        // fades out.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                mCoverImage.startAnimation(animation);
                super.onPageFinished(view, url);
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        final StringBuilder builder = new StringBuilder();
        builder.append(webSettings.getUserAgentString()).append(getString(R.string.app_user_agent, "5.0.5.0"));
        webSettings.setUserAgentString(builder.toString());

        // プラスメンバーメニュー
        for (PlusMemberMenu plusMemberMenu : PlusMemberMenu.values()) {
            // Each enum entry names its tile's view; the entry itself is stored as the tag so
            // onClick can read the title and URL straight from the tapped view.
            View item = root.findViewById(plusMemberMenu.viewId);
            item.setOnClickListener(this);
            item.setTag(plusMemberMenu);
            // Zero means no option image, so only BACKUP sets one and the other tiles' option
            // images are left unchanged.
            if (plusMemberMenu.optionResId != 0) {
                ((ImageView) item.findViewById(R.id.item_plus_member_menu_list_option_img)).setImageResource(plusMemberMenu.optionResId);
            }
            ((ImageView) item.findViewById(R.id.item_plus_member_menu_list_icon)).setImageResource(plusMemberMenu.iconResId);
            ((TextView) item.findViewById(R.id.item_plus_member_menu_list_name)).setText(plusMemberMenu.nameResId);
        }
        root.findViewById(R.id.fragment_plus_menu_grid_1);
        // Runs on every view creation with the plus-member key; whether an invitation screen
        // actually opens is decided inside PartnerInvitationHelper.
        PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(getContext(), PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_PlUS_MEMBER_INVITATION, null, 0L);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting to a main-thread Handler defers the sizing and the load until after the current
        // creation callbacks have returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String url = WebActivity.Urls.PLUS_MEMBER_COVER_IMAGE.getUrl();
                int displayWidth = Utils.getDispWidth(getContext());
                // Height keeps a 1080:780 aspect ratio and the cast truncates: a 1080 px wide
                // display gives 780, a 720 px one gives 520, and 1000 px gives 722.
                int coverHeight = (int) (displayWidth / 1080.0 * 780.0);
                mCoverImage.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, coverHeight));
                mWebView.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, coverHeight));
                // The same pixel size is sent to the page as width and height query parameters.
                url += "?width=" + displayWidth;
                url += "&height=" + coverHeight;
                mWebView.loadUrl(url);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back arrow closes the host activity. Tiles 1 and 2 open PlusRecommendedActivity only
        // when the partner id is -1; otherwise they fall through, with no break, into the shared
        // branch that opens the tile's page in WebActivity like tiles 3 to 6.
        switch (v.getId()) {
            case R.id.title_arrow_image:
                getFragmentActivity().finish();
                break;
            //プラスレコメンド画面へ遷移
            case  R.id.fragment_plus_menu_grid_1:
            case  R.id.fragment_plus_menu_grid_2:
                Myself myself = Myself.find();
                if (myself.getPartnerId() == -1L) {
                    Intent intent = new Intent(getContext(), PlusRecommendedActivity.class);
                    startActivityForResult(intent, REQUEST_PLUS_RECOMMENDED_ACTIVITY);
                    break;
                }
            case  R.id.fragment_plus_menu_grid_3:
            case  R.id.fragment_plus_menu_grid_4:
            case  R.id.fragment_plus_menu_grid_5:
            case  R.id.fragment_plus_menu_grid_6:
                PlusMemberMenu plusMemberMenu = (PlusMemberMenu) v.getTag();
                startActivity(WebActivity.createIntentWithoutActionBar(getFragmentActivity(),
                        plusMemberMenu.nameResId, plusMemberMenu.url));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from PlusRecommendedActivity, whatever its resultCode, leads on to the
        // partner invitation screen; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_PLUS_RECOMMENDED_ACTIVITY:
                //パートナー招待
                Intent intent = PartnerInvitationActivity.createIntent(getFragmentActivity());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * One entry per grid tile: view id, option image (0 for none), icon, label and the WebActivity
     * URL opened on tap. onCreateView iterates values(), so every entry's view must exist in the
     * layout.
     */
    private enum PlusMemberMenu {
        BACKUP(R.id.fragment_plus_menu_grid_1,
                R.drawable.image_plus_couples,
                R.drawable.icon_plus_export,
                R.string.export_memories,
                WebActivity.Urls.EXPORT_MEMORIES
        ),
        EXPORT_MEMORIES(R.id.fragment_plus_menu_grid_2,
                0,
                R.drawable.icon_plus_backup,
                R.string.backup,
                WebActivity.Urls.BACKUP
        ),
        REMOTE_WIPE(R.id.fragment_plus_menu_grid_3,
                0,
                R.drawable.icon_plus_lock,
                R.string.remote_wipe,
                WebActivity.Urls.REMOTE_WIPE
        ),
        PREMIUM_CONTENT(R.id.fragment_plus_menu_grid_4,
                0,
                R.drawable.icon_plus_contents,
                R.string.premium_contents,
                WebActivity.Urls.PREMIUM_CONTENTS
        ),
        PREMIUM_TICKET(R.id.fragment_plus_menu_grid_5,
                0,
                R.drawable.icon_plus_tickets,
                R.string.premium_tickets,
                WebActivity.Urls.PREMIUM_TICKETS
        ),
        SETTING(R.id.fragment_plus_menu_grid_6,
                0,
                R.drawable.icon_plus_setting,
                R.string.setting,
                WebActivity.Urls.PLUS_MEMBER_SETTING
        );

        public final int viewId;
        public final int optionResId;
        public final int iconResId;
        public final int nameResId;
        public final WebActivity.Urls url;

        PlusMemberMenu(int viewId, int optionResId, int iconResId, int nameResId, WebActivity.Urls url) {
            this.viewId = viewId;
            this.optionResId = optionResId;
            this.iconResId = iconResId;
            this.nameResId = nameResId;
            this.url = url;
        }
    }

    @Override
    protected String getGAScreenName() {
        return "plus会員メニュー画面";
    }
}

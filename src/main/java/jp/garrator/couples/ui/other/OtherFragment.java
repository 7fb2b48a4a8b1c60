/*
 * Builds the "other" tab: a header with profile, favorite and history shortcuts, a grid of the
 * remaining menu entries with new-item badges, and a swipeable banner strip fetched from the
 * server. onCreateView wires the views and, for the AU market, asks the server whether the account
 * can log in. onActivityCreated loads or reuses the banners and fills the grid and the favorite
 * count. onResume refreshes app status, registers a push-update receiver and reapplies the theme;
 * onPause unregisters it. Banner and grid taps lead to activities or tab switches, using the
 * GridMenuType enum for menu ids, titles, icons and shared badge flags.
 */
package jp.garrator.couples.ui.other;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.Config;
import jp.garrator.couples.R;
import jp.garrator.couples.adapter.BannerPagerAdapter;
import jp.garrator.couples.adapter.MenuGridAdapter;
import jp.garrator.couples.dialog.AccountRegistrationDialog;
import jp.garrator.couples.helper.ConnectionHelper;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UrlSchemeHelper;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Banner;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.PartnerInvitationActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.ui.calendar.EventChannelActivity;
import jp.garrator.couples.ui.history.FavoriteActivity;
import jp.garrator.couples.ui.plus.PlusMenuActivity;
import jp.garrator.couples.ui.talk.StampShopActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;
import jp.garrator.couples.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three header shortcuts, the item listener for the grid, and
 * the callback target of the account registration dialog.
 */
public class OtherFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        AccountRegistrationDialog.AccountRegistrationDialogListener {

    /**
     * Size in pixels of the square favorite-count bitmap; the text is centered horizontally at
     * x=150, half of 300, with its baseline at y=113.
     */
    private final int FAVORITE_NUM_BITMAP_SIZE = 300;
    private final int FAVORITE_NUM_TEXT_SIZE = 60;
    private final int FAVORITE_NUM_POS_X = 150;
    private final int FAVORITE_NUM_POS_Y = 113;
    
    private GridView mGridMenu;
    private MenuGridAdapter mMenuGridAdapter;
    private Myself mMyself;
    private ImageView mMenuFavoriteNumImage;
    private TextView mBannerTitle;
    private ViewPager mBannerViewPagerView;
    private BannerPagerAdapter mBannerPagerAdapter;
    private boolean mLoadingData;
    /**
     * Not tied to the view, so it outlives view recreation while the fragment instance lives;
     * onActivityCreated reuses a non-empty list instead of fetching again.
     */
    final List<Banner> mBannerList = new ArrayList<>();
    /**
     * Request codes for startActivityForResult; of these, onActivityResult only acts on
     * REQUEST_PARTNER_INVITATION_DIALOG.
     */
    private static final int REQUEST_CHAT = 3000;
    private static final int REQUEST_STAMP_SHOP = 3001;
    private static final int REQUEST_SETTING = 3002;
    private static final int REQUEST_MODAL = 3003;
    private static final int REQUEST_BROWSER = 3004;

    /**
     * Name of the query parameter that holds the destination in "browser" banner targets.
     */
    private static final String QUERY_URL = "url";

    /**
     * Created lazily on the first initReceiver call and reused on every later resume.
     */
    private GcmUpdateReceiver gcmUpdateReceiver;
    private MainActivity.TabListener mTabListener;
    private static final int REQUEST_PARTNER_INVITATION_DIALOG = 4000;

    /**
     * True when the server's can_login field is "1" (AU market only) or after onAccountRegistered;
     * while false under AU, the PLUSMEMBER entry shows the registration dialog.
     */
    private boolean mCanLogin;

    public static OtherFragment newInstance() {
        return new OtherFragment();
    }

    public void setTabListener(MainActivity.TabListener listener) {
        this.mTabListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container plays no part in the root's layout params.
        View root = inflater.inflate(R.layout.fragment_other, null, false);

        // Kept for onActivityResult, which checks the partner id after the invitation flow.
        mMyself = Myself.find();

        //Menus
        int[] menuIds = {R.id.menu_profile, R.id.menu_favorite, R.id.menu_history};
        // Each header shortcut routes to onClick, which chooses the destination from the view id.
        for (int menuId : menuIds) {
            getV(root, menuId).setOnClickListener(this);
        }

        Myself myself = Myself.find();
        if (myself != null) {
            ImageView image = getIv(root, R.id.item_menu_myself_image);
            Glide.with(getFragmentActivity()).load(myself.getImageUrl()).centerCrop().into(image);
        }

        // The partner is only looked up when the user record exists; with no partner the partner
        // image stays as laid out.
        User partner = myself != null ? User.findByIdentity(myself.getPartnerId()) : null;
        if (partner != null) {
            ImageView image = getIv(root, R.id.item_menu_partner_image);
            Glide.with(getFragmentActivity()).load(partner.getImageUrl()).centerCrop().into(image);
        }

        // Filled by setFavoriteNum with a drawn bitmap of the favorite count.
        mMenuFavoriteNumImage = getIv(root, R.id.menu_favorite_num);

        //Menu GridView
        mGridMenu = (GridView) root.findViewById(R.id.fragment_menu_grid_view);
        mGridMenu.setOnItemClickListener(this);
        // Starts empty; refreshMenuGridView supplies the entries from onActivityCreated and after
        // each status update.
        mMenuGridAdapter = new MenuGridAdapter(getFragmentActivity(), 0);
        mGridMenu.setAdapter(mMenuGridAdapter);
                
        //Banner image
        mBannerTitle         = (TextView) root.findViewById(R.id.fragment_banner_title);
        mBannerViewPagerView = (ViewPager)root.findViewById(R.id.fragment_banner_linear_list_view);

        // Only the AU market queries login ability; elsewhere mCanLogin stays false, but
        // PLUSMEMBER only consults it under AU.
        if (Config.MARKET == Config.Market.AU) {
            Myself.getRegisteredUser(getFragmentActivity(), new RequestListener.SuccessListener<JSONObject>() {
                                         @Override
                                         public void onResponse(JSONObject response) {
                                             try {
                                                 // Only the exact string "1" enables login; a missing
                                                 // key throws JSONException and leaves the flag
                                                 // unchanged.
                                                 String canLogin = response.getString("can_login");
                                                 mCanLogin = canLogin.equals("1");
                                             } catch (JSONException e) {
                                                 e.printStackTrace();
                                             }
                                         }
                                     },
                    new RequestListener.FailureListener() {
                        // Failures are ignored, leaving mCanLogin as it was.
                        @Override
                        public void onErrorResponse(CouplesError error) {

                        }
                    });
        }

        return root;
    }

    /**
     * Called by the registration dialog on success; setting the flag makes later PLUSMEMBER taps
     * skip the dialog and go straight to the plus menu.
     */
    @Override
    public void onAccountRegistered() {
        mCanLogin = true;
        Intent intent = PlusMenuActivity.createIntent(getFragmentActivity());
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty list means nothing was fetched yet (or the last fetch came back empty), so it
        // fetches; otherwise the pager is rebuilt from the retained list.
        if (mBannerList.size() == 0) {
            refreshBanners();
        }
        else {
            updateBanner();
        }

        refreshMenuGridView();
        setFavoriteNum();
    }

    /**
     * Draws the count twice at the same point: first a white 12px stroke as an outline, then the
     * filled bold number in the theme color on top, giving a bordered digit; the count is 0 when
     * no App record exists.
     */
    private void setFavoriteNum() {
        App app = App.find();
        int favoriteNum = 0;
        if(app != null)
            favoriteNum = app.getFavoritesCount();

        Bitmap bitmap = Bitmap.createBitmap(FAVORITE_NUM_BITMAP_SIZE, FAVORITE_NUM_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        paintBorder.setStrokeWidth(12.f);
        paintBorder.setColor(getResources().getColor(R.color.white));
        paintBorder.setTextSize(FAVORITE_NUM_TEXT_SIZE);
        paintBorder.setTextAlign(Paint.Align.CENTER);
        paintBorder.setStyle(Paint.Style.STROKE);
        canvas.drawText(String.valueOf(favoriteNum), FAVORITE_NUM_POS_X, FAVORITE_NUM_POS_Y, paintBorder);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int textColor;
        // A talk-only theme falls back to the red theme color for the number.
        if(!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
            ThemeColorItem colorItem = ThemeColorHelper.getTheme(getFragmentActivity());
            textColor = getResources().getColor(colorItem.getColorResId());
        }
        else{
            textColor = getResources().getColor(ThemeColorItem.RED.getColorResId());
        }
        paint.setColor(textColor);
        paint.setTextSize(FAVORITE_NUM_TEXT_SIZE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(String.valueOf(favoriteNum), FAVORITE_NUM_POS_X, FAVORITE_NUM_POS_Y, paint);

        mMenuFavoriteNumImage.setImageBitmap(bitmap);
        // The tag keeps the plain int count alongside the drawn image.
        mMenuFavoriteNumImage.setTag(favoriteNum);
    }

    /**
     * Called from outside when the tab is shown; refreshes the badges and count and logs a screen
     * view.
     */
    public void onShow() {
        updateApps();

        GAUtil.sendView(getActivity(), "その他");
    }

    @Override
    public void onResume() {
        super.onResume();
        updateApps();

        initReceiver();

        refreshTheme();
    }

    /**
     * Fetches app status from the server; the response can arrive after the fragment has left its
     * activity, so it returns early then, before touching views. Failures are ignored and the old
     * grid stays.
     */
    private void updateApps() {
        App.getStatus(getActivity(), new RequestListener.SuccessListener<App>() {
            @Override
            public void onResponse(App app) {
                if(getActivity() == null || isDetached()) return;

                refreshMenuGridView();
                setFavoriteNum();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });
    }

    /**
     * Registration happens on every resume and is balanced by the unregister in onPause; push
     * updates for notes, chats, events, photos and questions all trigger updateApps.
     */
    private void initReceiver() {
        if(gcmUpdateReceiver == null) gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                updateApps();
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TargetItem.NOTE.getAction());
        intentFilter.addAction(TargetItem.CHATS.getAction());
        intentFilter.addAction(TargetItem.EVENTS.getAction());
        intentFilter.addAction(TargetItem.PHOTOS.getAction());
        intentFilter.addAction(TargetItem.QUESTIONS.getAction());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        getFragmentActivity().registerReceiver(gcmUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Relies on initReceiver having registered in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The favorite shortcut opens FavoriteActivity; profile and history open MenuItemActivity
        // with their GridMenuType ids; any other view id is passed as the MENU extra unchanged.
        switch (v.getId()) {
            case R.id.menu_favorite: {
                intent = new Intent(getActivity(), FavoriteActivity.class);
            }
                break;
            case R.id.menu_profile: {
                intent = new Intent(getActivity(), MenuItemActivity.class);
                intent.putExtra("MENU", GridMenuType.PROFILE.menuId);
            }
            break;
            case R.id.menu_history: {
                intent = new Intent(getActivity(), MenuItemActivity.class);
                intent.putExtra("MENU", GridMenuType.HISTORY.menuId);
            }
                break;
            default:
                intent = new Intent(getActivity(), MenuItemActivity.class);
                intent.putExtra("MENU", v.getId());
                break;
        }

        startActivity(intent);
    }

    /**
     * Rebuilds the grid entries on each call: header entries and UNKNOWN are skipped, GIFT appears
     * only when gifts are enabled, and badge flags are recomputed for NOTE, STAMPSHOP, OPERATING
     * and EVENTCHANNEL.
     */
    private void refreshMenuGridView() {
        ArrayList<GridMenuType> gridMenuList = new ArrayList<>();
        for (GridMenuType menuType : GridMenuType.values()) {
            //Show new badge if possible
            menuType.hasNewBadge = false;

            switch (menuType) {
                case PROFILE:
                case FAVORITE:
                case HISTORY:
                case UNKNOWN:
                    continue;
                case GIFT:
                    if (!I18nHelper.isGiftEnabled(getFragmentActivity())) continue;
                    break;
                case NOTE:
                    menuType.hasNewBadge = App.hasNoteNewBadge();
                    break;
                case STAMPSHOP:
                    menuType.hasNewBadge = App.hasStampNewBadge();
                    break;
                case OPERATING:
                    menuType.hasNewBadge = App.hasAnnouncementNewBadge();
                    break;
                case EVENTCHANNEL:
                    menuType.hasNewBadge = App.hasCalendarSettingNewBadge(getFragmentActivity());
                    break;
                default:
                    break;
            }
            
            gridMenuList.add(menuType);
        }
        mMenuGridAdapter.addAll(gridMenuList);
    }

    /**
     * Matches the banner target by substring in a fixed order and the first match wins, so a
     * target containing both "modal" and "browser" takes the modal branch; a target matching none
     * does nothing.
     */
    private void handleItemClick(Banner banner) {
        Intent intent;
        final String target = banner.getTarget();
        if (target.contains("chats")) {
            intent = new Intent(getFragmentActivity(), MainActivity.class);
            startActivityForResult(intent, REQUEST_CHAT);
        }
        else if (target.contains("sticker_shop")) {
            intent = new Intent(getFragmentActivity(), StampShopActivity.class);
            startActivityForResult(intent, REQUEST_STAMP_SHOP);
        }
        else if (target.contains("settings")) {
            intent = new Intent(getFragmentActivity(), MenuItemActivity.class);
            intent.putExtra("MENU", GridMenuType.SETTING.menuId);

            startActivityForResult(intent, REQUEST_SETTING);
        }
        else if (target.contains("modal")){
            // Play Store modal targets open the "url" query parameter of the built scheme URI
            // directly, so the store app can handle it.
            if(target.contains("play.google.com/store")) {
                //Launch google play app
                Uri schemeUri = Uri.parse(UrlSchemeHelper.buildUrlScheme(banner.getTarget()));
                String url = schemeUri.getQueryParameter("url");
                Uri arrive = Uri.parse(url);

                intent = new Intent(Intent.ACTION_VIEW, arrive);
            }
            else {
                // Other modal targets open the built scheme URI itself through an implicit intent,
                // passing the banner title along.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("TITLE_STRING", banner.getTitle());
                intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(banner.getTarget())));
            }

            //Start activity
            startActivityForResult(intent, REQUEST_MODAL);
        }
        else if (target.contains("browser")) {
            //Open the url query parameter in a browser
            final Uri schemeUri = Uri.parse(UrlSchemeHelper.buildUrlScheme(banner.getTarget()));
            final String url = schemeUri.getQueryParameter(QUERY_URL);
            Uri arrive = Uri.parse(url);

            intent = new Intent(Intent.ACTION_VIEW, arrive);
            startActivityForResult(intent, REQUEST_BROWSER);
        }
        else if (target.contains("profile")) {
            // Profile targets switch to the NOTICE tab and album targets to the TALK tab; both
            // need setTabListener to have been called first.
            mTabListener.onChange(ActionBarTabItem.NOTICE.getId());
        }
        else if (target.contains("albums")) {
            mTabListener.onChange(ActionBarTabItem.TALK.getId());
        }
    }

    /**
     * mLoadingData keeps a second fetch from starting while one is pending and is cleared on every
     * outcome; the first listener's string response is ignored, only the parsed banner list is
     * used.
     */
    private void refreshBanners() {
        if (!mLoadingData) {
            mLoadingData = true;
            Banner.getAllBanners(getFragmentActivity(), new RequestListener.SuccessListener<String>() {
                @Override
                public void onResponse(String response) {
                }
            }, new RequestListener.SuccessListener<List<Banner>>() {
                @Override
                public void onResponse(List<Banner> response) {
                    // An empty response leaves mBannerList empty, so the next onActivityCreated
                    // tries again.
                    if (response.isEmpty() || getActivity() == null || isDetached()) {
                        mLoadingData = false;
                        return;
                    }

                    // Appends rather than replaces; refreshBanners only runs while the list is
                    // empty, so entries are not duplicated.
                    mBannerList.addAll(response);
                    updateBanner();
                    mLoadingData = false;
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    mLoadingData = false;
                }
            });
        }
    }

    /**
     * With no banners the title is hidden and the pager cleared; otherwise a new adapter is built
     * over mBannerList, the title and pager height start from the first banner, and page changes
     * update both.
     */
    private void updateBanner() {
        if(mBannerList.size() == 0) {
            mBannerTitle.setVisibility(View.GONE);
            mBannerViewPagerView.removeAllViews();
            return;
        }

        mBannerTitle.setVisibility(View.VISIBLE);
        mBannerTitle.setText(mBannerList.get(0).getTitle());
        setViewPagerParams(0);

        mBannerPagerAdapter = new BannerPagerAdapter(getFragmentActivity(), mBannerList);

        mBannerViewPagerView.setAdapter(mBannerPagerAdapter);
        mBannerViewPagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            }

            @Override
            public void onPageSelected(int position) {
                mBannerTitle.setText(mBannerList.get(position).getTitle());
                // Banners can have different aspect ratios, so the pager height is recomputed for
                // each selected page.
                setViewPagerParams(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mBannerPagerAdapter.setOnBannerItemClickListener(new BannerPagerAdapter.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes mBannerList, the same list handed to the adapter.
                handleItemClick(mBannerList.get(position));
            }
        });
    }

    /**
     * Needs getView to be non-null, which holds in onResume after onCreateView; header backgrounds
     * use the theme's tap drawable, or the red chat drawable for a talk-only theme.
     */
    private void refreshTheme(){
        //Change activity theme
        if (getFragmentActivity() instanceof MainActivity) {
            ((MainActivity) getFragmentActivity()).changeTheme();
        }

        int[] menuIds = {R.id.menu_profile, R.id.menu_favorite, R.id.menu_history};
        ThemeColorItem colorItem = ThemeColorHelper.getTheme(getFragmentActivity());
        for (int menuId : menuIds) {
            if(!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity()))
                getV(getView(), menuId).setBackgroundResource(colorItem.getColorOnTapResId());
            else
                getV(getView(), menuId).setBackgroundResource(R.drawable.drw_action_menu_chat_red);
        }
    }

    /**
     * Most cases build an intent started at the end; GIFT starts the partner invitation for a
     * result, and SETTING and PLUSMEMBER may return early. NOTE and OPERATING clear their stored
     * update flag before refreshing so the badge disappears at once; EVENTCHANNEL clears its
     * calendar flags, but its badge only clears on the next grid refresh.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GridMenuType menu = mMenuGridAdapter.getItem(position);
        if (menu != null) {
            Intent intent = null;
            App app;
            switch (menu) {
                case STAMPSHOP:
                    intent = new Intent(getActivity(), StampShopActivity.class);
                    break;
                case GIFT:
                    Intent gyft = PartnerInvitationActivity.createIntent(getFragmentActivity());
                    startActivityForResult(gyft, REQUEST_PARTNER_INVITATION_DIALOG);
                    break;
                case HELP:
                    intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("TITLE", R.string.faq);
                    intent.putExtra("url", WebActivity.Urls.HELP.getUrl());
                    break;
                case NOTE: {
                    intent = new Intent(getActivity(), MenuItemActivity.class);
                    intent.putExtra("MENU", GridMenuType.NOTE.menuId);
                    app = App.find();
                    if(app != null){
                        app.setNoteLastUpdated(false);
                        app.save();
                    }
                    refreshMenuGridView();
                }
                    break;
                case OPERATING: {
                    app = App.find();
                    if(app != null) {
                        app.setNoticeLastUpdated(false);
                        app.save();
                    }

                    intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("TITLE", R.string.menu_announcement);
                    intent.putExtra("url", WebActivity.Urls.ANNOUNCEMENT.getUrl());
                    refreshMenuGridView();
                }
                    break;
                case SETTING: {
                    // Without connectivity a toast is shown and nothing is opened.
                    if (!ConnectionHelper.isConnectingToInternet(getActivity())) {
                        ToastHelper.shortMessage(getActivity(), getString(R.string.message_no_internet_connection), Gravity.BOTTOM, 0, 40);
                        return;
                    }
                    intent = new Intent(getActivity(), MenuItemActivity.class);
                    intent.putExtra("MENU", GridMenuType.SETTING.menuId);
                }
                break;

                case PLUSMEMBER: {
                    // Under AU, an account that cannot log in gets the registration dialog first;
                    // commitAllowingStateLoss lets the transaction go through even after state was
                    // saved, and onAccountRegistered continues to the plus menu.
                    if (Config.MARKET == Config.Market.AU && !mCanLogin) {
                        AccountRegistrationDialog dialog = AccountRegistrationDialog.newInstance(this);
                        getFragmentActivity().getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
                        return;
                    }

                    intent = PlusMenuActivity.createIntent(getFragmentActivity());
                    break;
                }
                case GUIDE:
                    intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("TITLE", R.string.menu_guide);
                    intent.putExtra("url", WebActivity.Urls.GUIDE.getUrl());
                    break;
                case EVENTCHANNEL:
                    App.setShowCalendarNewBadge(getFragmentActivity(), false);
                    App.setShowCalendarSettingNewBadge(getFragmentActivity(), false);

                    intent = new Intent(getActivity(), EventChannelActivity.class);

                    break;
                default:
                    break;
            }

            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * After the invitation screen returns, whatever its result code, the gift page opens only if
     * the cached user has a positive partner id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_PARTNER_INVITATION_DIALOG:
                if(mMyself != null && mMyself.getPartnerId() > 0){
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("TITLE", R.string.menu_gift);
                    intent.putExtra("url", WebActivity.Urls.GIFT.getUrl());
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Scales the pager height to the display width by the banner's aspect ratio: a 1080px display
     * and a 640x200 banner give 1080 × 0.3125 = 337.5, cast to 337. A zero width makes the float
     * ratio infinite (NaN if height is also zero), which the int cast turns into Integer.MAX_VALUE
     * or 0.
     */
    private void setViewPagerParams(int position){
        int height = mBannerList.get(position).getImageHeight();
        int width  = mBannerList.get(position).getImageWidth();

        int AdjustHeight = (int) (Utils.getDispWidth(getContext()) * ((float) height/(float) width));

        ViewGroup.LayoutParams lp = mBannerViewPagerView.getLayoutParams();
        lp.height = AdjustHeight;
        mBannerViewPagerView.setLayoutParams(lp);
    }

    /**
     * menuId is the value sent as the MENU extra and the key for find; the header entries have no
     * icon (0) and are never shown in the grid; hasNewBadge is mutable state shared by every user
     * of the enum.
     */
    public enum GridMenuType {

        PROFILE(0, R.string.menu_profile, 0),
        FAVORITE(1, R.string.favorite, 0),
        HISTORY(2, R.string.menu_history, 0),

        NOTE(3, R.string.menu_note, R.drawable.icon_more_note),
        EVENTCHANNEL(4, R.string.menu_events_channel, R.drawable.icon_more_eventchannel),
        STAMPSHOP(5, R.string.menu_stamp_shop, R.drawable.icon_more_stampshop),
        OPERATING(6, R.string.menu_announcement, R.drawable.icon_more_operating),
        /**
         * Here the title slot holds a drawable logo instead of a string, which isImageTitle
         * reports to the adapter.
         */
        PLUSMEMBER(7, R.drawable.image_more_plus_logo, R.drawable.icon_more_plus),
        GIFT(8, R.string.menu_gift, R.drawable.icon_more_gift),
        SETTING(9, R.string.menu_setting, R.drawable.icon_more_setting),
        HELP(10, R.string.faq, R.drawable.icon_more_help),
        GUIDE(11, R.string.menu_guide, R.drawable.icon_more_guide),
        /**
         * Returned by find for unmatched ids and skipped by the grid.
         */
        UNKNOWN(-1, 0, 0);

        public final int menuId;
        public final int menuTitleId;
        public final int menuImageId;
        public boolean hasNewBadge;

        GridMenuType(int menuId, int menuTitleId, int menuImageId) {
            this.menuId = menuId;
            this.menuTitleId = menuTitleId;
            this.menuImageId = menuImageId;
        }

        public boolean isImageTitle() {
            return (this == PLUSMEMBER);
        }

        /**
         * Linear scan over all constants: find(5) gives STAMPSHOP, while find(42) or find(-1)
         * gives UNKNOWN.
         */
        public static GridMenuType find(int menuId) {
            for (GridMenuType menu : GridMenuType.values()) {
                if (menu.menuId == menuId) {
                    return menu;
                }
            }
            return GridMenuType.UNKNOWN;
        }
    }
}

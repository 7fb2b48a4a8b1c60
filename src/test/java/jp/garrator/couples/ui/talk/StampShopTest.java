/*
 * Robolectric tests for the stamp shop and a pack's detail screen, each starting from an install
 * paired through StampScreens.paired and run against a StubServerRule. The tests open the shop or
 * a pack's detail, tap its buttons with the click throttle reset, and then check three things:
 * whether the detail screen started a stamp download, what the button shows, and which packs the
 * server lists for this user through /user_packages/list. The packs are told apart by id: 2 free,
 * 3 paid, 4 share to get, 5 video, 6 Plus, 7 reward. The billing service keeps state across calls,
 * such as a paid purchase set by setPaidForTest, and tearDown resets it after every test.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;

import jp.garrator.couples.R;
import jp.garrator.couples.billing.IabHelper;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;

/** The stamp shop: its tabs and lists, a pack's detail and each way a pack is got or stays locked. */
@RunWith(RobolectricTestRunner.class)
public class StampShopTest {

    /**
     * JUnit applies the rule around each test, so setUp's pairing and every post call in the test
     * go to this rule's server.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        StampScreens.paired();
    }

    @After
    public void tearDown() {
        InAppBillingService.resetForTest();
    }

    /**
     * Describes the detail button as its label plus " (disabled)" when it can't be tapped, for
     * example "Download (disabled)".
     */
    private static String button(StampShopDetailActivityForGoogle detail) {
        Button b = (Button) detail.findViewById(R.id.activity_stamp_shop_detail_button);
        return b.getText() + (b.isEnabled() ? "" : " (disabled)");
    }

    /**
     * Lists this user's pack ids as the server has them, separated by spaces and trimmed, for
     * example "2 4".
     */
    private static String myPackIds() {
        String session = SessionIdHolder.getInstance().getSessionId();
        StringBuilder b = new StringBuilder();
        for (com.google.gson.JsonElement e : post("/user_packages/list", "session_id", session).getAsJsonArray("data")) {
            b.append(e.getAsJsonObject().get("package_id").getAsLong()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void shopTabsListPacksByTagWithBanners() {
        StampShopActivity shop = Robolectric.buildActivity(StampShopActivity.class).setup().get();
        // Waits until each of the three pages has at least one pack title, because the pages fill
        // separately.
        await(() -> StampScreens.page(shop, 0).getAdapter() != null && StampScreens.titles(StampScreens.page(shop, 2)).length() > 0
                && StampScreens.titles(StampScreens.page(shop, 0)).length() > 0 && StampScreens.titles(StampScreens.page(shop, 1)).length() > 0);
        assertEquals("Top|New arrivals|Free|", TalkScreens.texts(shop.findViewById(R.id.activity_stamp_shop_actionbar_tab)));
        assertEquals("Hello bear|Love birds|Rainy days|Plus sparkle|", StampScreens.titles(StampScreens.page(shop, 0)));
        assertEquals("Love birds|Rainy days|Share hearts|Movie night|Garden friends|", StampScreens.titles(StampScreens.page(shop, 1)));
        assertEquals("Hello bear|Love birds|Share hearts|Movie night|", StampScreens.titles(StampScreens.page(shop, 2)));

        // a tap on a tab shows its page; the banner pager holds a banner a pack
        shop.findViewById(R.id.actionbar_stamp_shop_free).performClick();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) shop.findViewById(R.id.activity_stamp_shop_pager);
        // Page 2 is the free page, matching the order Top, New arrivals, Free.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(shop.findViewById(R.id.actionbar_stamp_shop_free_border).isShown());
        assertFalse(shop.findViewById(R.id.actionbar_stamp_shop_ranking_border).isShown());
        ListView free = StampScreens.page(shop, 2);
        android.support.v4.view.ViewPager banners = (android.support.v4.view.ViewPager) free.findViewById(R.id.header_stamp_shop_image_pager);
        // The free page's header holds a banner pager, which the test expects to contain seven
        // banners.
        assertEquals(7, banners.getAdapter().getCount());

        // a row opens the pack's detail
        free.performItemClick(free.getChildAt(1), 1, 0);
        Intent opened = WelcomeFlow.started(StampShopDetailActivityForGoogle.class);
        assertEquals(1L, opened.getLongExtra("jp.garrator.couples.PACKAGE_ID", 0));
    }

    @Test
    public void freePackDownloadsAndItsStampsShowInTheTalk() {
        StampShopDetailActivityForGoogle detail = StampScreens.detail(2);
        assertTrue(TalkScreens.screen(detail).startsWith("Love birds|Couples|Free|No expiry date|Download|Love birds stamps|"));
        assertEquals("Download", button(detail));
        // offline, a tap only says so: the pack stays to download
        android.net.ConnectivityManager network = (android.net.ConnectivityManager)
                detail.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device offline; the saved network info is put back
        // afterwards so the second tap runs online.
        shadowOf(network).setActiveNetworkInfo(null);
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_button));
        // runStartedDownload skips other started services and returns null when no
        // StampDownloadService was started.
        assertNull(StampScreens.runStartedDownload());
        assertEquals("Download", button(detail));
        assertFalse(Pack.findByIdentity(2) != null && Pack.findByIdentity(2).isDownloaded());
        shadowOf(network).setActiveNetworkInfo(online);
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_button));
        assertNotNull("no download started", StampScreens.runStartedDownload());
        await(() -> "Stamps downloaded".equals(ShadowToast.getTextOfLatestToast()));
        // The server must list pack 2 for this user once the download has finished.
        await(() -> myPackIds().contains("2"));
        Pack pack = Pack.findByIdentity(2);
        assertTrue(pack.isPurchased() && pack.isDownloaded());

        // the talk's stamp panel has a tab for it, showing its four stamps
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.talkList(talk).getAdapter() != null);
        StampScreens.tap(talk.findViewById(R.id.fragment_talk_stamp_button));
        await(() -> talk.findViewById(R.id.include_stamp_tab_horizontal_list_view) != null);
        android.widget.AdapterView<?> tabs = (android.widget.AdapterView<?>) talk.findViewById(R.id.include_stamp_tab_horizontal_list_view);
        // The talk is expected to show three stamp tabs; index 1 is the new pack and the last one
        // opens the shop.
        await(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() == 3);
        assertEquals(2L, ((Pack) tabs.getAdapter().getItem(1)).getIdentity());
        android.widget.GridView grid = (android.widget.GridView) talk.findViewById(R.id.fragment_chat_stamp_grid);
        // Four grid cells means the selected tab is showing the four stamps of pack 2.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // its last tab opens the shop
        tabs.performItemClick(null, 2, 0);
        WelcomeFlow.started(StampShopActivity.class);
    }

    @Test
    public void paidPackStaysLockedUnpaidAndWithoutTheAppsKey() throws Exception {
        StampShopDetailActivityForGoogle detail = StampScreens.detail(3);
        assertEquals("Buy", button(detail));
        // Pack 3 is a paid pack listed at 120 yen, so its button reads Buy.
        assertEquals("120 yen", ((TextView) detail.findViewById(R.id.activity_stamp_shop_detail_incentive)).getText().toString());
        // the store answers the purchase as cancelled: nothing downloads
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_button));
        TalkScreens.idleFor(1);
        assertNull(StampScreens.runStartedDownload());
        assertEquals("Buy", button(detail));

        // paid at the store, but signed for another key than the app's: the purchase doesn't count
        InAppBillingService.setPaidForTest(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(),
                IabHelper.ITEM_TYPE_INAPP, "jp.garrator.couples.stamp.3");
        StampShopDetailActivityForGoogle again = StampScreens.detail(3);
        assertEquals("Buy", button(again));
        // Deleting every character but 3 leaves "" only when no listed id contains a 3, for
        // example "2 4" becomes "".
        assertEquals("", myPackIds().replaceAll("[^3]", ""));
        // nor does the server take the pack without a verified receipt
        assertEquals(Integer.valueOf(1), Integer.valueOf(post("/user_packages/create", "session_id",
                SessionIdHolder.getInstance().getSessionId(), "package_id", "3").get("is_error").getAsInt()));
    }

    @Test
    public void shareToGetDownloadsOnReturnFromTheShare() {
        org.robolectric.android.controller.ActivityController<StampShopDetailActivityForGoogle> controller;
        BaseStampShopDetailActivity.startStampShopDetailActivity(RuntimeEnvironment.getApplication(), 4);
        // A controller is kept so the test can drive the pause, stop, restart and resume steps of
        // leaving for the share and coming back.
        controller = WelcomeFlow.openController(StampShopDetailActivityForGoogle.class);
        StampShopDetailActivityForGoogle detail = controller.get();
        await(() -> "Share to download".equals(button(detail)));
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_button));
        // Choice 2 of the share dialog is the mail option, and it is started for a result with
        // request code 5.
        TalkScreens.chooseInDialog(2); // mail
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(5, share.requestCode);
        // the mail app comes to the front, then returns
        controller.pause().stop();
        // The mail app reports RESULT_CANCELED, yet the download still follows on return, so the
        // screen doesn't require an OK result to unlock the pack.
        shadowOf(detail).receiveResult(share.intent, android.app.Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        Intent download = StampScreens.runStartedDownload();
        assertNotNull("no download after the share", download);
        // The download intent records the share channel in its shareon extra.
        assertEquals("mail", download.getStringExtra("shareon"));
        await(() -> myPackIds().contains("4"));
    }

    @Test
    public void shareWithoutLeavingTheScreenDownloadsNothing() {
        StampShopDetailActivityForGoogle detail = StampScreens.detail(4);
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_button));
        TalkScreens.chooseInDialog(2);
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadowOf(detail).getNextStartedActivityForResult();
        // The result comes back without the screen ever being paused or stopped, and in that case
        // no download starts.
        shadowOf(detail).receiveResult(share.intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(StampScreens.runStartedDownload());
    }

    @Test
    public void videoToGetUnlocksWhenNoAdCanPlay() {
        StampShopDetailActivityForGoogle detail = StampScreens.detail(5);
        // Pack 5's download button stays disabled until the header button is tapped.
        assertEquals("Download (disabled)", button(detail));
        TextView header = (TextView) detail.findViewById(R.id.activity_stamp_shop_detail_header_button_text);
        assertEquals("Watch the video", header.getText().toString());
        assertTrue(TalkScreens.screen(detail).contains("Watch a short video to get these stamps"));
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_header_button_container));
        // One tap on the header marks the video as watched and enables the download in the same
        // step, with no wait.
        assertEquals("Video watched", header.getText().toString());
        assertEquals("Download", button(detail));
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_button));
        assertNotNull(StampScreens.runStartedDownload());
    }

    @Test
    public void plusPackAsksANonMemberToJoin() {
        StampShopDetailActivityForGoogle detail = StampScreens.detail(6);
        // Pack 6 shows the Plus badge; for a user without membership the tap opens the promotion
        // instead of starting a download.
        assertTrue(detail.findViewById(R.id.activity_stamp_shop_detail_plus_badge).isShown());
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_button));
        TalkScreens.idleFor(1);
        assertNull(StampScreens.runStartedDownload());
        boolean promoted = false;
        for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
            promoted |= f instanceof jp.garrator.couples.dialog.PlusMemberPromotionDialog;
        }
        assertTrue("no Plus promotion", promoted);
        // The server also refuses pack 6 for this user, answering is_error 1.
        assertEquals(1, post("/user_packages/create", "session_id", SessionIdHolder.getInstance().getSessionId(),
                "package_id", "6").get("is_error").getAsInt());
    }

    @Test
    public void rewardPackWaitsForTheServerAndOpensTheStore() {
        StampShopDetailActivityForGoogle detail = StampScreens.detail(7);
        // Pack 7 stays disabled; its header button sends the user to the store rather than
        // unlocking the pack.
        assertEquals("Download (disabled)", button(detail));
        TextView header = (TextView) detail.findViewById(R.id.activity_stamp_shop_detail_header_button_text);
        assertEquals("Install the app", header.getText().toString());
        StampScreens.tap(detail.findViewById(R.id.activity_stamp_shop_detail_header_button_container));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=jp.example.garden", store.getDataString());
        // Leaving for the store does not clear the user's own record.
        assertNotNull(Myself.find());
    }
}

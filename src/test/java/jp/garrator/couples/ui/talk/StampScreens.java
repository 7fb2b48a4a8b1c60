package jp.garrator.couples.ui.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.model.App;
import jp.garrator.couples.service.StampDownloadService;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;

/** The stamp screens for tests: a paired install with the Play Store's billing service bound, the shop's lists. */
final class StampScreens {

    private StampScreens() {
    }

    /** This install paired through the welcome screens, the billing stand-in bound as the Play Store would be. */
    static String paired() {
        Application app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
        WelcomeFlow.freshInstall();
        Intent bind = new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
        String partner = WelcomeFlow.pairFromLink("Me", "Partner");
        // the main screen the app opens next, which reads the app's status
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        TalkScreens.await(() -> App.find() != null);
        shadowOf(app).clearNextStartedActivities();
        return partner;
    }

    /** Taps the view as a person does, a while after the last tap (the app drops a tap within a second of the last). */
    static void tap(android.view.View view) {
        try {
            java.lang.reflect.Field last = jp.garrator.couples.util.Utils.class.getDeclaredField("mOldClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        TalkScreens.idleFor(1);
    }

    /** The titles of the packs a shop list holds (its adapter, header and footer left out). */
    static String titles(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            b.append(((jp.garrator.couples.model.Pack) list.getItemAtPosition(i)).getTitle()).append('|');
        }
        return b.toString();
    }

    /** The pack list of the shop's page (0 top, 1 new, 2 free). */
    static ListView page(StampShopActivity shop, int position) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) shop.findViewById(R.id.activity_stamp_shop_pager);
        return (ListView) pager.getChildAt(position).findViewById(R.id.fragment_stamp_shop_listview);
    }

    /** The pack's detail screen, opened as the shop opens it. */
    static StampShopDetailActivityForGoogle detail(long packId) {
        BaseStampShopDetailActivity.startStampShopDetailActivity(RuntimeEnvironment.getApplication(), packId);
        StampShopDetailActivityForGoogle detail = WelcomeFlow.open(StampShopDetailActivityForGoogle.class);
        TalkScreens.await(() -> detail.findViewById(R.id.activity_stamp_shop_detail_button).hasOnClickListeners());
        TalkScreens.idleFor(1);
        return detail;
    }

    /** Runs the stamp download the screen started, as Android runs the service; null if none was started. */
    static Intent runStartedDownload() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && (started.getComponent() == null
                || !StampDownloadService.class.getName().equals(started.getComponent().getClassName())));
        if (started == null) {
            return null;
        }
        Robolectric.buildIntentService(StampDownloadService.class, started).create().handleIntent();
        return started;
    }
}

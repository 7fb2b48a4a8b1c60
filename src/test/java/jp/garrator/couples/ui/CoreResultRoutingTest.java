/*
 * Checks that a result asked for through a fragment's startActivityForResult comes back to that
 * same fragment, in two set-ups: a child nested inside another fragment on an AbstractActivity
 * host, beside a sibling of the same type, and a single fragment on a bare support
 * FragmentActivity. Each test reads the start from Robolectric's ShadowActivity, answers it with
 * RESULT_OK through answer(), then reads the codes the fragment stored.
 */
package jp.garrator.couples.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** A fragment's startActivityForResult brings the result back to that fragment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreResultRoutingTest {

    /**
     * Container id 1 in this host is where addNested puts both top-level fragments.
     */
    public static class Host extends AbstractActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(1);
            setContentView(root);
        }
    }

    /**
     * Same layout as Host, but on a plain FragmentActivity with no AbstractActivity in its chain.
     */
    public static class PlainHost extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(1);
            setContentView(root);
        }
    }

    public static class Asking extends AbstractFragment {
        /**
         * Starts at -1 so a fragment that never got a result can be told apart;
         * nestedFragmentGetsItsResult checks the sibling for it.
         */
        int requestCode = -1;
        int resultCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    /**
     * Gives its child fragment manager container id 2 to hold the nested Asking.
     */
    public static class Parent extends AbstractFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(getContext());
            root.setId(2);
            return root;
        }
    }

    private static Asking addNested(FragmentActivity activity) {
        // The untagged Asking is added first, so it is index 0 of getFragments and serves as the
        // sibling; commitNow runs the transaction at once, so the tag lookup below finds the
        // parent.
        activity.getSupportFragmentManager().beginTransaction().add(1, new Asking()).add(1, new Parent(), "parent").commitNow();
        Fragment parent = activity.getSupportFragmentManager().findFragmentByTag("parent");
        Asking child = new Asking();
        parent.getChildFragmentManager().beginTransaction().add(2, child).commitNow();
        return child;
    }

    private static void answer(Activity activity, int expectedCode) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because the upper bits of the recorded code are left
        // to the host's routing; 7 must come back as 7 there.
        assertEquals(expectedCode, started.requestCode & 0xffff);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void nestedFragmentGetsItsResult() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Asking child = addNested(host);
        Asking sibling = (Asking) host.getSupportFragmentManager().getFragments().get(0);

        child.startActivityForResult(new Intent("test.ACTION"), 7);
        answer(host, 7);

        assertEquals(7, child.requestCode);
        assertEquals(Activity.RESULT_OK, child.resultCode);
        // The sibling still at -1 shows the result reached only the child.
        assertEquals(-1, sibling.requestCode);
    }

    @Test
    public void hostWithoutOriginSupportFallsBackWithoutLooping() {
        PlainHost host = Robolectric.buildActivity(PlainHost.class).setup().get();
        Asking fragment = new Asking();
        host.getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();

        fragment.startActivityForResult(new Intent("test.ACTION"), 9);
        answer(host, 9);

        assertEquals(9, fragment.requestCode);
        // Null here means delivering the result did not start another activity for result.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }
}

/*
 * Shows a link's detail page in TrendDetailAnotherPageFragment, given a link id or a URL that is
 * resolved to a link. handleIntent uses a positive link id directly. Otherwise it looks the URL up
 * locally with Link.findByUrl, falls back to a server request through Link.getLinks, and finishes
 * on an empty result, an error or a missing URL. The createIntent overloads send URLs starting
 * with URL_SCHEME to TrendActivity instead, and can attach where the action came from plus a model
 * id. Back presses are handed to the fragment.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;

/**
 * DateDetailAnotherPageActivity Activity
 *
 */
public class DateDetailAnotherPageActivity extends BaseActivity {

    /**
     * Null until a fragment is set; back presses do nothing until then.
     */
    private TrendDetailAnotherPageFragment mFragment;

    /**
     * URLs with this prefix are routed to TrendActivity under the "open_trend" extra rather than
     * to this screen.
     */
    public static final String URL_SCHEME = "jp.garrator.couples://open_trend";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_detail_another_page);

        setStatusBarColor(R.color.status_bar_home);

        setTitle("");

        handleIntent(getIntent());
    }

    private void handleIntent(final Intent intent) {
        // The -1 default marks the extra as absent; ids of 0 or below go down the URL path.
        long linkId = intent.getLongExtra("jp.garrator.couples.KEY_BUNDLE_LINK_ID", -1);
        if (linkId > 0) {
            setDateDetailFragment(intent.getExtras());
        } else {

            final String url = intent.getStringExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL");
            if (!TextUtils.isEmpty(url)) {
                // The local lookup is tried first, and the network is used only when it finds
                // nothing.
                Link link = Link.findByUrl(url);
                if (link == null) {
                    Link.getLinks(this, url, null, new RequestListener.SuccessListener<List<Link>>() {

                                @Override
                                public void onResponse(List<Link> response) {
                                    // The first returned link is used. Its id is added to the
                                    // original extras, so the fragment also receives the URL,
                                    // action source and model id.
                                    if (!response.isEmpty()) {
                                        Link link = response.get(0);
                                        Bundle bundle = intent.getExtras();
                                        bundle.putLong("jp.garrator.couples.KEY_BUNDLE_LINK_ID", link
                                                .getIdentity());
                                        setDateDetailFragment(bundle);
                                    } else {
                                        finish();
                                    }
                                }
                            }, new RequestListener.FailureListener() {

                                @Override
                                public void onErrorResponse(CouplesError error) {
                                    // Any request error closes the screen.
                                    finish();
                                }
                            });
                } else {
                    // getExtras is non-null here because the URL extra was just read from it.
                    Bundle bundle = intent.getExtras();
                    bundle.putLong("jp.garrator.couples.KEY_BUNDLE_LINK_ID", link.getIdentity());
                    setDateDetailFragment(bundle);
                }

            } else {
                finish();
            }
        }
    }

    private void setDateDetailFragment(Bundle bundle) {
        // replace keeps only one fragment in the container. commitAllowingStateLoss lets this run
        // from a network callback that arrives after state has been saved.
        mFragment = TrendDetailAnotherPageFragment.newInstance(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.activity_date_detail_another_page_fragment_container, mFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so closing the screen is up to the fragment.
        if (mFragment != null) {
            mFragment.onBackPressed();
        }
    }

    /**
     * Example: a link whose URL starts with URL_SCHEME yields a TrendActivity intent carrying that
     * URL; any other link yields this activity with its id. With a model, the ActionFrom name is
     * added. For TALK the model must be a TalkMessage, and its display time in milliseconds
     * becomes the model id, omitted when null; other models use their identity.
     */
    public static <T extends Base> Intent createIntent(Context context, Link link, T model) {
        Intent intent;
        if (link.getUrl().startsWith(URL_SCHEME)) {
            intent = new Intent(context, TrendActivity.class);
            intent.putExtra("open_trend", link.getUrl());
        } else {
            intent = new Intent(context, DateDetailAnotherPageActivity.class);
            intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_ID", link.getIdentity());
        }

        if (model != null) {
            LinkRequest.ActionFrom actionFrom = LinkRequest.ActionFrom.valueOf(model);
            intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", actionFrom.name());
            if (actionFrom == LinkRequest.ActionFrom.TALK) {
                Date talkDate = ((TalkMessage) model).getDisplayAt();
                if (talkDate != null) {
                    intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MODEL_ID", talkDate.getTime());
                }
            } else {
                intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MODEL_ID", model.getIdentity());
            }
        }

        return intent;
    }

    /**
     * Same routing as the Link variant, but the raw URL is passed and resolved to a link later by
     * handleIntent.
     */
    public static <T extends Base> Intent createIntent(Context context, String url, T model) {
        Intent intent;
        if (url.startsWith(URL_SCHEME)) {
            intent = new Intent(context, TrendActivity.class);
            intent.putExtra("open_trend", url);
        } else {
            intent = new Intent(context, DateDetailAnotherPageActivity.class);
            intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL", url);
        }

        if (model != null) {
            LinkRequest.ActionFrom actionFrom = LinkRequest.ActionFrom.valueOf(model);
            intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", actionFrom.name());
            if (actionFrom == LinkRequest.ActionFrom.TALK) {
                Date talkDate = ((TalkMessage) model).getDisplayAt();
                if (talkDate != null) {
                    intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MODEL_ID", talkDate.getTime());
                }
            } else {
                intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MODEL_ID", model.getIdentity());
            }
        }

        return intent;
    }

    /**
     * actionForm must be non-null because its name is always written.
     */
    public static Intent createIntent(Context context, Link link, LinkRequest.ActionFrom actionForm) {
        Intent intent;
        if (link.getUrl().startsWith(URL_SCHEME)) {
            intent = new Intent(context, TrendActivity.class);
            intent.putExtra("open_trend", link.getUrl());
        } else {
            intent = new Intent(context, DateDetailAnotherPageActivity.class);
            intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_ID", link.getIdentity());
        }
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", actionForm.name());

        return intent;
    }

    public static Intent createIntent(Context context, String url, LinkRequest.ActionFrom actionForm) {
        Intent intent;
        if (url.startsWith(URL_SCHEME)) {
            intent = new Intent(context, TrendActivity.class);
            intent.putExtra("open_trend", url);
        } else {
            intent = new Intent(context, DateDetailAnotherPageActivity.class);
            intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL", url);
        }
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", actionForm.name());

        return intent;
    }

    /**
     * Carries no action source or model id.
     */
    public static Intent createIntent(Context context, Link link) {
        Intent intent;
        if (link.getUrl().startsWith(URL_SCHEME)) {
            intent = new Intent(context, TrendActivity.class);
            intent.putExtra("open_trend", link.getUrl());
        } else {
            intent = new Intent(context, DateDetailAnotherPageActivity.class);
            intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_ID", link.getIdentity());
        }

        return intent;
    }
}

/*
 * Hosts TrendDetailFragment for one article, opened either with extras from createIntent or
 * through a URL-scheme link whose query parameters are copied into the intent extras first. With
 * an article in the extras the fragment is attached at once. Otherwise a non-empty link URL is
 * needed: a link already in the local database attaches the fragment straight away. If none is
 * stored, the links are requested from the server, and the screen closes when the answer is empty,
 * the request fails or the URL is empty. mDestroyed stops late request callbacks from touching a
 * destroyed activity.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;

public class TrendDetailActivity extends BaseActivity {
    /**
     * Expected as the host of the launching URI, whose scheme must also equal the app's package
     * name.
     */
    public static final String OPEN_ARTICLE_DETAIL_DIRECT = "open_article_detail_direct";
    private TrendDetailFragment mDateDetailFragment;
    /**
     * Set in onDestroy so getLinks callbacks arriving after teardown return without attaching a
     * fragment or finishing.
     */
    private boolean mDestroyed;

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    /**
     * actionFrom travels as its enum name string, so a null actionFrom throws a
     * NullPointerException here.
     */
    public static Intent createIntent(Context context, Article article, int moviePlayDuration, LinkRequest.ActionFrom actionFrom) {
        Intent intent = new Intent(context, TrendDetailActivity.class);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ARTICLE", article);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MOVIE_DURATION", moviePlayDuration);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", actionFrom.name());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_detail);

        setStatusBarColor(R.color.status_bar_home);

        // URLスキームからActivityを呼び出す場合の処理
        getUrlSchemeParameter();

        Bundle bundle = getIntent().getExtras();
        // Created on every path, even when it is never attached, so onBackPressed can call isAdded
        // on it without a null check.
        mDateDetailFragment = TrendDetailFragment.newInstance(bundle);

        final Article article = bundle.getParcelable("jp.garrator.couples.KEY_BUNDLE_ARTICLE");
        if (article != null) {
            setDateDetailFragment(mDateDetailFragment, R.id.activity_date_detail_fragment_container);

        } else {
            final String url = bundle.getString("jp.garrator.couples.KEY_BUNDLE_LINK_URL");

            // Used as it is: a link's url parameter was already decoded by Uri.getQueryParameter.
            String temp = url;

            //不正な値を処理する
            if (!TextUtils.isEmpty(temp)) {
                // The server is asked only when the URL has no matching link in the local
                // database.
                Link link = Link.findByUrl(temp);

                //リンク未取得
                if (link == null) {
                    Link.getLinks(this, temp, null, new RequestListener.SuccessListener<List<Link>>() {
                        @Override
                        public void onResponse(List<Link> response) {
                            if (mDestroyed) {
                                return;
                            }

                            //データがまだ存在する
                            if (!response.isEmpty()) {
                                // Only whether the response is empty matters here: a non-empty
                                // list attaches the fragment, an empty list closes the screen.
                                setDateDetailFragment(mDateDetailFragment, R.id.activity_date_detail_fragment_container);
                            } else {
                                finish();
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            if (mDestroyed) {
                                return;
                            }
                            finish();
                        }
                    });

                } else {
                    setDateDetailFragment(mDateDetailFragment, R.id.activity_date_detail_fragment_container);
                }
            } else {
                finish();
            }
        }
    }

    /**
     * A TrendDetailFragment already in the container, such as one restored after recreation, is
     * kept and becomes mDateDetailFragment; otherwise the given fragment is added. Because this
     * can run from a network callback after the state is saved, commitAllowingStateLoss is used,
     * since a plain commit would throw then.
     */
    private void setDateDetailFragment(Fragment date_fragment, int container_id) {
        if (date_fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment existing = fm.findFragmentById(container_id);
            if (existing instanceof TrendDetailFragment) {
                mDateDetailFragment = (TrendDetailFragment) existing;
                return;
            }
            FragmentTransaction ft = fm.beginTransaction();
            // Uses add rather than replace; a fragment already restored in the container is reused.
            ft.add(container_id, date_fragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is delegated to the fragment once it is attached; super is not called then, so the
        // fragment decides whether to finish. While the link is still being looked up it closes.
        if (mDateDetailFragment.isAdded()) {
            mDateDetailFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * URL SchemeのデータをBundleに格納
     */
    private void getUrlSchemeParameter() {
        // Only a URI whose scheme equals the package name and whose host equals
        // OPEN_ARTICLE_DETAIL_DIRECT is handled; any other launch keeps the intent's extras as
        // they are.
        Uri uri = getIntent().getData();
        if (uri != null
                && uri.getScheme().equals(getPackageName())
                && uri.getHost().equals(TrendDetailActivity.OPEN_ARTICLE_DETAIL_DIRECT) ) {
            String url = uri.getQueryParameter("url");
            Long articleId = null;
            try {
                // A missing or non-numeric article_id makes parseLong throw NumberFormatException,
                // leaving articleId null: "12" gives 12L, while "abc" or an absent parameter gives
                // null.
                articleId = Long.parseLong(uri.getQueryParameter("article_id"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The values go into the launching intent so onCreate reads them like createIntent
            // extras; the action source is set to OPEN_ARTICLE_DETAIL for every URL-scheme launch.
            getIntent().putExtra("jp.garrator.couples.KEY_BUNDLE_ARTICLE_ID", articleId);
            getIntent().putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL", url);
            getIntent().putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM",
                    LinkRequest.ActionFrom.OPEN_ARTICLE_DETAIL.name()
            );
        }
    }
}

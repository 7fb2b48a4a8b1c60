/*
 * Lists the articles of one feature category under a header that shows the feature's title,
 * darkened thumbnail and article count, placing them in fixed frame sizes. The category id comes
 * from the arguments. Title and thumbnail may come from the arguments too and are otherwise filled
 * in after the API response. The header view is created once and reused by setFeatureInfo, and
 * scrolling reports the first visible child to TrendFeatureActivity so its action bar can fade in
 * over the header.
 */
package jp.garrator.couples.ui.trend;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.response.ArticleResponseDataList;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.AbstractListLoadingFragment;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

public class TrendFeatureFragment extends AbstractTrendPageArticleFrameListFragment {

	protected static final String BUNDLE_TITLE = "bundle_title";
	protected static final String BUNDLE_THUMBNAIL_URL = "bundle_thumbnailUrl";
	private View mHeaderView;
	private long mFeatureCategoryId;

	/**
	 * Without a title and thumbnail the header stays blank until the API response supplies them.
	 */
	public static TrendFeatureFragment newInstance(long featureCategoryId) {
		return newInstance(featureCategoryId, null, null);
	}

	public static TrendFeatureFragment newInstance(long featureCategoryId,
			@Nullable String title,
			@Nullable String thumbnailUrl) {

		final TrendFeatureFragment fragment = new TrendFeatureFragment();
		final Bundle args = new Bundle();
		// The literal key is the one onCreate reads back, and TrendPagePattern1Fragment stores its
		// id under the same key.
		args.putLong("bundle_categoryId", featureCategoryId);
		// Empty strings are not stored, so getHeaderView reads null and setFeatureInfo skips that
		// part.
		if (!TextUtils.isEmpty(title)) {
			args.putString(BUNDLE_TITLE, title);
		}
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			args.putString(BUNDLE_THUMBNAIL_URL, thumbnailUrl);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments has to be non-null here, so the fragment must be created through
		// newInstance.
		mFeatureCategoryId = getArguments().getLong("bundle_categoryId");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		View viewpager_shadow = view.findViewById(R.id.viewpager_shadow);
		// The shadow view from the inherited layout is hidden with alpha 0 instead of being
		// removed.
		viewpager_shadow.setAlpha(0f);
		return view;
	}

	@Override protected void addInTrend(Article dbData) {
		// Records each stored article under the FEATURE_CATEGORY type together with this screen's
		// category id.
		BaseActivity.addArticleId(BaseActivity.CategoryType.FEATURE_CATEGORY,
				mFeatureCategoryId,
				dbData);
	}

	@Override
	protected int getListPaddingTop() {
		return 0;
	}

	@Override
	protected View getHeaderView(LayoutInflater inflater) {
		// The header is inflated once and cached, because setFeatureInfo looks up its children
		// through mHeaderView and later calls must reach the same view.
		if (mHeaderView == null) {
			mHeaderView = inflater.inflate(R.layout.item_trend_feature_header, null);
			String title = getArguments().getString(BUNDLE_TITLE);
			String thumbnailUrl = getArguments().getString(BUNDLE_THUMBNAIL_URL);
			setFeatureInfo(title, thumbnailUrl);
		}
		return mHeaderView;
	}

	@Override
	public AbstractListLoadingFragment.DataListAdapter createAdapter() {

		// Six frames: one large 310x170, two medium 165x99 and three small 126x76, handed to
		// DateContentAdapter along with this fragment.
		final List<ArticleCategoryV3.ArticleFrame> frameList = new ArrayList<>();
		frameList.add(new ArticleCategoryV3.ArticleFrame(ArticleCategoryV3.ArticleFrame.SIZE.LARGE, 310, 170));
		frameList.add(new ArticleCategoryV3.ArticleFrame(ArticleCategoryV3.ArticleFrame.SIZE.MEDIUM, 165, 99));
		frameList.add(new ArticleCategoryV3.ArticleFrame(ArticleCategoryV3.ArticleFrame.SIZE.MEDIUM, 165, 99));
		frameList.add(new ArticleCategoryV3.ArticleFrame(ArticleCategoryV3.ArticleFrame.SIZE.SMALL, 126, 76));
		frameList.add(new ArticleCategoryV3.ArticleFrame(ArticleCategoryV3.ArticleFrame.SIZE.SMALL, 126, 76));
		frameList.add(new ArticleCategoryV3.ArticleFrame(ArticleCategoryV3.ArticleFrame.SIZE.SMALL, 126, 76));
		return new DateContentAdapter(getFragmentActivity(), frameList, this);
	}

	@Override
	protected List<Article> initialFindDbInBackground() {
		return super.initialFindDbInBackground();
	}

	@Override
	protected void apiCall(int page, int pageCount, final RequestResult<List<Article>> listener) {
		// Loads the whole feature in one request, page 1 with a size of 100000, whatever page and
		// pageCount are passed.
		Article.requestFeatureArticleList(mFeatureCategoryId, 1, 100000, new RequestResult<ArticleResponseDataList>(this) {
			// These fields carry the feature title and image URL from connectedSuccess to
			// updateViewOnSuccess.
			String title;
			String thumbnailUrl;
			@Override public void connectedSuccess(ArticleResponseDataList responseData) {
				title = responseData.getFeatureTitle();
				thumbnailUrl = responseData.getFeatureImageUrl();

				listener.success(responseData.getData());
			}

			@Override public void updateViewOnSuccess(ArticleResponseDataList dbData) {
				setFeatureInfo(title, thumbnailUrl);
			}

			@Override
			public void connectedFailure(CouplesError couplesError) {
				listener.failure(couplesError);
			}

			@Override
			public void updateViewOnFailure(int httpCode, String errorCode) {

			}
		});
	}

	/**
	 * Each part updates on its own. A non-empty title sets the header text, and also the activity
	 * title bar when hosted by TrendFeatureActivity. A non-empty URL loads the header image, and
	 * the count is shown once an adapter exists. mHeaderView must already be inflated.
	 */
	private void setFeatureInfo(@Nullable String title, @Nullable String thumbnailUrl) {
		if (!TextUtils.isEmpty(title)) {
			if (getFragmentActivity() instanceof TrendFeatureActivity) {
				((TrendFeatureActivity) getFragmentActivity()).setTitleBar(title);
			}
			TextView titleTextView = (TextView) mHeaderView.findViewById(R.id.trend_feature_header_text);
			titleTextView.setText(title);
		}
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			ImageView headerImage = (ImageView) mHeaderView.findViewById(R.id.trend_feature_header_image);
			// Requests a 500x500 image through UrlHelper and darkens it with a color filter,
			// showing the placeholder color while it loads and on error.
			Glide.with(getFragmentActivity()).load(UrlHelper.Image.getUrlWithoutCdn(thumbnailUrl, 500, 500))
					.bitmapTransform(new ColorFilterTransformation(getFragmentActivity(),
							getResources().getColor(R.color.trans_black_30_percent)))
					.placeholder(R.color.image_placeholder)
					.error(R.color.image_placeholder).into(headerImage);
		}
		if (getAdapter() != null) {
			TextView count = (TextView) mHeaderView.findViewById(R.id.trend_feature_header_count);
			// The count comes from DateContentAdapter, which relies on createAdapter having built
			// that adapter type.
			int articleCount = ((DateContentAdapter)getAdapter()).getArticleCount();
			String text = getResources().getString(R.string.trend_feature_count_format, articleCount);
			count.setText(text);
		}
	}

	@Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
		// The first child is null when the list has no rows, which TrendFeatureActivity treats as
		// fully transparent.
		View view = absListView.getChildAt(0);
		if (getFragmentActivity() instanceof TrendFeatureActivity) {
			((TrendFeatureActivity) getFragmentActivity()).setTitleBarAlpha(view, mHeaderView);
		}
	}

	@Override public void onResume() {
		onShow(true);
		super.onResume();
	}

	@Override
	protected long getCategoryId() {
		return mFeatureCategoryId;
	}

	@Override
	protected LinkRequest.ActionFrom getActionFrom() {
		return LinkRequest.ActionFrom.ARTICLE_FEATURE_CATEGORY_LIST;
	}

	@Override
	protected void sendGA() {
		// Sends this feature detail page's fixed screen name to analytics.
		GAUtil.sendView(getFragmentActivity(), "特集詳細画面");
	}
}

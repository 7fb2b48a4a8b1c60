/*
 * Shows a feature article list in a fragment under a custom action bar that starts fully
 * transparent and becomes opaque as the list scrolls. The fragment calls setTitleBar and
 * setTitleBarAlpha to drive the title and the fade. isCurrentArticleCategory compares a category
 * id with the one this screen was opened for. The two createIntent methods differ in whether the
 * title and thumbnail are passed up front.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.ui.BaseActivity;

public class TrendFeatureActivity extends BaseActivity implements View.OnClickListener {

	protected static final String EXTRA_FEATURE_CATEGORY_ID = "extra_featureCategoryId";
	protected static final String EXTRA_THUMBNAIL_URL = "extra_thumbnailUrl";
	protected static final String EXTRA_TITLE = "extra_title";
	private View mActionBar;
	private View mActionBarDivider;
	private TextView mTitle;
	private long mFeatureCategoryId;
	private ColorDrawable mColorDrawable;

	/**
	 * Only the id is passed; the title and thumbnail extras stay absent, so the fragment receives
	 * null for both and fills its header from the API response.
	 */
	public static Intent createIntent(Context context, long featureCategoryId) {
		Intent intent = new Intent(context, TrendFeatureActivity.class);
		intent.putExtra(EXTRA_FEATURE_CATEGORY_ID, featureCategoryId);
		return intent;
	}

	public static Intent createIntent(Context context, Article featureArticle) {
		Intent intent = new Intent(context, TrendFeatureActivity.class);
		intent.putExtra(EXTRA_FEATURE_CATEGORY_ID, featureArticle.getFeatureCategoryId());
		intent.putExtra(EXTRA_TITLE, featureArticle.getTitle());
		intent.putExtra(EXTRA_THUMBNAIL_URL, featureArticle.getThumbnailImageUrl());
		return intent;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trend_feature);

		mActionBar = getV(R.id.actionbar_title_with_arrow);
		mActionBarDivider = mActionBar.findViewById(R.id.actionbar_title_divider);
		mActionBarDivider.setVisibility(View.VISIBLE);
		// Background, title text and divider all start at alpha 0, the same state setTitleBarAlpha
		// sets when there is no list child.
		mActionBarDivider.setBackgroundColor(Color.argb(0, 0, 0, 0));
		mTitle = (TextView) mActionBar.findViewById(R.id.title);
		mTitle.setTextColor(Color.argb(0, 108, 102, 93));

		ImageView imageView = (ImageView) mActionBar.findViewById(R.id.title_arrow_image);
		imageView.setColorFilter(getResources().getColor(R.color.couples_number102), PorterDuff.Mode.SRC_IN);
		mColorDrawable = new ColorDrawable(Color.WHITE);
		mColorDrawable.setAlpha(0);
		mActionBar.setBackgroundDrawable(mColorDrawable);
		getV(R.id.title_arrow_image).setOnClickListener(this);
		// Falls back to category 0 when the extra is missing.
		mFeatureCategoryId = getIntent().getLongExtra(EXTRA_FEATURE_CATEGORY_ID, 0);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		String thumbnailImageUrl = getIntent().getStringExtra(EXTRA_THUMBNAIL_URL);

		// After recreation the fragment manager has already restored the fragment.
		if (savedInstanceState != null) {
			return;
		}

		TrendFeatureFragment fragment = TrendFeatureFragment.newInstance(mFeatureCategoryId, title, thumbnailImageUrl);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.activity_trend_feature_list, fragment);
		transaction.commit();
	}

	public void setTitleBar(String title) {
		mTitle.setText(title);
	}

	/**
	 * Derives action bar opacity from the first visible list child. No child gives full
	 * transparency. A non-header child, or a header scrolled past its own height, gives the final
	 * state: background 210, title 255, divider 25. A header scrolled only part of the way fades
	 * in proportionally.
	 */
	public void setTitleBarAlpha(View view, View headerView) {

		if (view == null) {
			mColorDrawable.setAlpha(0);
			mTitle.setTextColor(Color.argb(0, 108, 102, 93));
			mActionBarDivider.setBackgroundColor(Color.argb(0, 0, 0, 0));
		} else {
			if (view.equals(headerView)) {
				if (headerView.getHeight() >= Math.abs(view.getTop())) {
					// Alpha grows with how far the header has scrolled up; e.g. height 400 and top
					// -200 give 200*255/400 = 127, so background and title get 127 and the divider
					// is capped at 25.
					int alpha = Math.abs(headerView.getTop() * 0xff / headerView.getHeight());
					mTitle.setTextColor(Color.argb(alpha, 255, 255, 255));
					// Caps background and title alpha at 210, so a header scrolled exactly its
					// height (alpha 255) ends at 210 here.
					if (alpha >= 210) alpha = 210;
					mColorDrawable.setAlpha(alpha);
					mTitle.setTextColor(Color.argb(alpha, 108, 102, 93));
					if (alpha >= 25) alpha = 25;
					mActionBarDivider.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
				} else {
					mColorDrawable.setAlpha(210);
					mTitle.setTextColor(Color.argb(255, 108, 102, 93));
					mActionBarDivider.setBackgroundColor(Color.argb(25, 0, 0, 0));
				}
			} else {
				mColorDrawable.setAlpha(210);
				mTitle.setTextColor(Color.argb(255, 108, 102, 93));
				mActionBarDivider.setBackgroundColor(Color.argb(25, 0, 0, 0));
			}
		}
	}

	/**
	 * Exact match against the id read from the launching intent.
	 */
	public boolean isCurrentArticleCategory(long featureCategoryId) {
		return mFeatureCategoryId == featureCategoryId;
	}

	/**
	 * Only the back arrow is registered with this listener; tapping it closes the screen.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_arrow_image:
				finish();
				break;

			default:
				break;
		}
	}
}

/*
 * Creates a trend page for an ArticleCategoryV3, passing only its identity under the
 * bundle_categoryId key; all list behavior comes from the base fragment.
 */
package jp.garrator.couples.ui.trend;

import android.os.Bundle;

import jp.garrator.couples.model.ArticleCategoryV3;

public class TrendPagePattern1Fragment extends AbstractTrendPageArticleFrameListFragment {

	public static TrendPagePattern1Fragment newInstance(ArticleCategoryV3 category) {
		TrendPagePattern1Fragment fragment = new TrendPagePattern1Fragment();
		Bundle args = new Bundle();
		args.putLong("bundle_categoryId", category.getIdentity());
		fragment.setArguments(args);
		return fragment;
	}
}

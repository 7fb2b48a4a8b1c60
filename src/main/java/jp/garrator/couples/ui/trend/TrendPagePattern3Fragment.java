/*
 * Builds an article-list page whose only argument is the category's identity, stored under
 * "bundle_categoryId"; the inherited list fragment does the rest.
 */
package jp.garrator.couples.ui.trend;

import android.os.Bundle;

import jp.garrator.couples.model.ArticleCategoryV3;

/**
 * 記事一覧のページ (UI パターン 2)。
 */
public class TrendPagePattern3Fragment extends AbstractTrendPageArticleFrameListFragment {

	public static TrendPagePattern3Fragment newInstance(ArticleCategoryV3 category) {
		TrendPagePattern3Fragment fragment = new TrendPagePattern3Fragment();
		Bundle args = new Bundle();
		// Only the id travels in the arguments, not the category object.
		args.putLong("bundle_categoryId", category.getIdentity());
		fragment.setArguments(args);
		return fragment;
	}
}

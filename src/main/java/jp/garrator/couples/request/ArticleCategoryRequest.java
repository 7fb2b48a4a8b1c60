/*
 * Loads the article categories through BaseRequest.connect with a ParseWorker: the JSON reply is
 * wrapped in an ArticleCategoryResponseDataList, finish hands its data to the caller's
 * RequestResult, and a CouplesError goes to its failure method.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.response.ArticleCategoryResponseDataList;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class ArticleCategoryRequest extends BaseRequest {

    /**
     * Private, because getArticleCategories is static and needs no instance.
     */
    private ArticleCategoryRequest(Context context) {

        super(context);
    }

    public static void getArticleCategories(final RequestResult<List<ArticleCategoryV3>> listener) {

        String url = UrlHelper.ArticleCategories.getUrl(UrlHelper.ArticleCategories.Type.ARTICLE_CATEGORIES_LIST);

        Map<String, String> params = new HashMap<String, String>();

        // No parameters are sent; parseResponseDataInBackground builds the response object, and
        // finish unwraps it with getData before calling success.
        BaseRequest.connect(url, params, new ParseWorker<ArticleCategoryResponseDataList>() {
            @Override
            public ArticleCategoryResponseDataList parseResponseDataInBackground(JSONObject response) {
                return new ArticleCategoryResponseDataList(response);
            }

            @Override
            public void finish(ArticleCategoryResponseDataList response) {

                listener.success(response.getData());
            }

            @Override
            public void error(CouplesError error) {

                listener.failure(error);
            }
        });
    }
}

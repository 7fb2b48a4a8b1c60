/*
 * Response list of article categories keyed by article_category_id, whose stored rows are merged
 * and saved by the base class.
 */
package jp.garrator.couples.model.response;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.Link;

import org.json.JSONObject;

public class ArticleCategoryResponseDataList extends AbstractResponseDataList<ArticleCategoryV3> {


    public ArticleCategoryResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public Class<ArticleCategoryV3> getTableClass() {
        return ArticleCategoryV3.class;
    }

    @Override
    public ArticleCategoryV3 createModelInstance() {
        return new ArticleCategoryV3();
    }

    @Override
    public String getIdentityKey() {
        return "article_category_id";
    }

    /**
     * Supplies each category's top article link, so the base save writes it before the categories.
     * Categories without a top article or link are skipped, and repeated links are dropped by
     * saveLink.
     */
    @Override
    protected List<Link> getLinkList() {
        List<Link> linkList = new ArrayList<>();
        for (ArticleCategoryV3 articleCategory : parsedData) {
            Article topArticle = articleCategory.getTopArticle();
            if (topArticle != null) {
                if (topArticle.getLink() != null) {
                    linkList.add(topArticle.getLink());
                }
            }
        }
        return linkList;
    }
}

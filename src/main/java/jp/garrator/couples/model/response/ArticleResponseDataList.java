/*
 * Parses an article response into a main list, a ranking list, an optional top article and
 * optional feature header text, and keeps the raw JSON text as well. It extends
 * AbstractServerResponse directly, so every article is built as a new instance without a lookup of
 * stored rows. Its save writes only the Link rows those articles carry, merging them with stored
 * links by identity in one transaction. The Article objects themselves are not written by this
 * class.
 */
package jp.garrator.couples.model.response;

import android.text.TextUtils;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleResponseDataList extends AbstractServerResponse {

    public static class ParamKeys {
        public static final String RESPONDED_AT = "responded_at";
        public static final String DATA = "data";
        public static final String RANKING = "ranking";
        public static final String TOP_ARTICLE = "top_article";
        public static final String FEATURE_HEADER_INFO = "feature_header_info";
        public static final String TITLE = "title";
        public static final String HEADER_IMAGE_URL = "header_image_url";
    }

    /**
     * Whole response serialized back to text at construction, kept next to the parsed objects.
     */
    private String responseStr;

    private long responseAt;

    private Article topArticle;

    /**
     * Raw text value of top_article, used here only to decide whether a top article is present.
     */
    private String strTopArticle;

    private List<Article> parsedData;

    private List<Article> parsedRankingData;

    private String featureTitle;

    private String featureImageUrl;

    public ArticleResponseDataList(JSONObject jsonObject) {
        super(jsonObject);

        this.responseAt = JsonUtil.getLong(jsonObject, ParamKeys.RESPONDED_AT);
        this.responseStr = jsonObject.toString();

        JSONArray jsonArrayData = JsonUtil.getJSONArray(jsonObject, ParamKeys.DATA);
        parsedData = new ArrayList<>();
        try {
            // The null check in the loop condition leaves parsedData empty when data is absent. A
            // JSONException ends parsing at the failing element and keeps the articles parsed
            // before it.
            for (int i = 0; jsonArrayData != null && i < jsonArrayData.length(); i++) {
                JSONObject jo = jsonArrayData.getJSONObject(i);
                Article data = new Article();
                // setResponse
                data.setResponse(jo);
                parsedData.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The ranking list is parsed the same way and stays empty when ranking is absent.
        JSONArray jsonArrayRankingData = JsonUtil.getJSONArray(jsonObject, ParamKeys.RANKING);
        parsedRankingData = new ArrayList<>();
        if (jsonArrayRankingData != null) {
            try {
                for (int i = 0; i < jsonArrayRankingData.length(); i++) {
                    JSONObject jo = jsonArrayRankingData.getJSONObject(i);
                    Article data = new Article();
                    // setResponse
                    data.setResponse(jo);
                    parsedRankingData.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.strTopArticle = JsonUtil.getString(jsonObject, ParamKeys.TOP_ARTICLE);
        // top_article is first read as a string, and only a non-empty value leads to parsing it as
        // an object. Otherwise topArticle stays null and save skips it.
        if (!TextUtils.isEmpty(strTopArticle)) {
            JSONObject jo = JsonUtil.getJSONObject(jsonObject, ParamKeys.TOP_ARTICLE);
            topArticle = new Article();
            topArticle.setResponse(jo);
        }

        JSONObject featureHeaderInfo = JsonUtil.getJSONObject(jsonObject, ParamKeys.FEATURE_HEADER_INFO);
        // featureTitle and featureImageUrl stay null when feature_header_info is missing.
        if (featureHeaderInfo != null) {
            this.featureTitle = JsonUtil.getString(featureHeaderInfo, ParamKeys.TITLE);
            this.featureImageUrl = JsonUtil.getString(featureHeaderInfo, ParamKeys.HEADER_IMAGE_URL);
        }
    }

    public long getResponseAt() {
        return responseAt;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public List<Article> getData() {
        return parsedData;
    }

    public List<Article> getRankingData() {
        return parsedRankingData;
    }

    public String getStrTopArticle() {
        return strTopArticle;
    }

    public String getFeatureTitle() {
        return featureTitle;
    }

    public String getFeatureImageUrl() {
        return featureImageUrl;
    }

    @Override
    public void save() {
        // linkIdList and linkList are filled in parallel from the main list, the ranking list and
        // the top article, in that order, so index i in one matches index i in the other.
        List<Long> linkIdList = new ArrayList<>();
        List<Link> linkList = new ArrayList<>();

        if (parsedData != null) {
            for (Article article : parsedData) {
                // Every article is expected to carry a link here, since its identity is read
                // without a null check.
                Link link = article.getLink();
                linkList.add(link);
                linkIdList.add(link.getIdentity());
            }
        }

        if (parsedRankingData != null) {
            for (Article article : parsedRankingData) {
                Link link = article.getLink();
                linkList.add(link);
                linkIdList.add(link.getIdentity());
            }
        }
        if (topArticle != null) {
            linkList.add(topArticle.getLink());
            linkIdList.add(topArticle.getLink().getIdentity());
        }

        // With no articles at all, nothing is written.
        if (linkList.isEmpty()) {
            return;
        }

        // Duplicate identities are removed from both lists at the same index, keeping the first
        // occurrence. For example, an article in both the main list and the ranking contributes
        // its link once.
        HashSet<Long> hs = new HashSet<Long>();
        int i = 0;
        while (i < linkIdList.size()) {
            if (!hs.contains(linkIdList.get(i))) {
                hs.add(linkIdList.get(i));
                i++;
            } else {
                linkIdList.remove(i);
                linkList.remove(i);
            }
        }
        hs.clear();

        List<Link> saveLinkList = new ArrayList<>();
        // Stored links for the remaining identities are fetched in one query. A stored link is
        // updated from the parsed one and saved as that row, while a new link is saved as parsed.
        List<Link> dbFindList = Base.findModelListByIdentityList(Link.class, linkIdList);

        for (Link link : linkList) {
            Link dbLinkData = Base.findModelByIdentityInList(dbFindList, link.getIdentity());
            if (dbLinkData != null) {
                dbLinkData.update(link);
                saveLinkList.add(dbLinkData);
            } else {
                saveLinkList.add(link);
            }
        }

        // All links are written in one transaction; if a save throws, endTransaction runs without
        // the success mark.
        ActiveAndroid.beginTransaction();
        try {
            for (Link link : saveLinkList) {
                link.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}

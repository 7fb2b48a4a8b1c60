package jp.garrator.couples.model.response;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.model.Link;

import org.json.JSONObject;

public class ArticleAreaResponseDataList extends AbstractResponseDataList<ArticleArea> {

    public ArticleAreaResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public Class<ArticleArea> getTableClass() {
        return ArticleArea.class;
    }

    @Override
    public ArticleArea createModelInstance() {
        return new ArticleArea();
    }

    @Override
    public String getIdentityKey() {
        return "article_area_id";
    }

    @Override
    public void save() {
        // All stored areas are cleared first and every area of the response, changed or not, is
        // written again as a new row, so afterwards the table holds just the response's areas.
        ArticleArea.deleteAll();
        // orderIndex is the position in the response, e.g. 0, 1, 2.
        for (int i = 0; i < parsedData.size(); i++) {
            parsedData.get(i).setOrderIndex(i);
            parsedData.get(i).setId(null);
        }
        parsedUpdatedData = new ArrayList<>(parsedData);
        super.save();
    }

    @Override
    protected List<Link> getLinkList() {
        // Areas have no links, so saveLink returns at once.
        return null;
    }
}

/*
 * Parses a link list response into Link models keyed by link_id and offers two filtered views of
 * the parsed links, favorites and picked ones, each built as a new list on every call.
 */
package jp.garrator.couples.model.response;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Link;

import org.json.JSONObject;

public class LinkResponseDataList extends AbstractResponseDataList<Link> {

    public LinkResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    public List<Link> getFavoriteList() {
        // Keeps response order; a link that is both favorite and picked appears in both lists, and
        // an empty parse gives empty lists.
        List<Link> favoriteList = new ArrayList<>();
        for (Link link: parsedData) {
            if (link.isFavorite()) {
                favoriteList.add(link);
            }
        }
        return favoriteList;
    }

    public List<Link> getPickedList() {
        List<Link> pickedList = new ArrayList<>();
        for (Link link: parsedData) {
            if (link.isPicked()) {
                pickedList.add(link);
            }
        }
        return pickedList;
    }

    @Override
    public Class<Link> getTableClass() {
        return Link.class;
    }

    @Override
    public Link createModelInstance() {
        return new Link();
    }

    @Override
    public String getIdentityKey() {
        return "link_id";
    }

    @Override
    protected List<Link> getLinkList() {
        return null;
    }
}

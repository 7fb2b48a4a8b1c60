/*
 * Adapts a server JSON response into Photo models through AbstractResponseDataList, supplying the
 * table class, a fresh-instance factory and photo_id as each row's identity key; getLinkList
 * returns null.
 */
package jp.garrator.couples.model.response;

import java.util.List;

import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Photo;

import org.json.JSONObject;

public class PhotoResponseDataList extends AbstractResponseDataList<Photo> {

    public PhotoResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public Class<Photo> getTableClass() {
        return Photo.class;
    }

    @Override
    public Photo createModelInstance() {
        return new Photo();
    }

    @Override
    public String getIdentityKey() {
        return "photo_id";
    }

    @Override
    protected List<Link> getLinkList() {
        return null;
    }
}

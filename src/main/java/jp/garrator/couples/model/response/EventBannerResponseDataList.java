/*
 * Adapts a server JSON response into EventBanner models through AbstractResponseDataList,
 * supplying the table class, a fresh-instance factory and event_banner_id as each row's identity
 * key; getLinkList returns null.
 */
package jp.garrator.couples.model.response;

import java.util.List;

import jp.garrator.couples.model.EventBanner;
import jp.garrator.couples.model.Link;

import org.json.JSONObject;

public class EventBannerResponseDataList extends AbstractResponseDataList<EventBanner> {

    public EventBannerResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public Class<EventBanner> getTableClass() {
        return EventBanner.class;
    }

    @Override
    public EventBanner createModelInstance() {
        return new EventBanner();
    }

    @Override
    public String getIdentityKey() {
        return "event_banner_id";
    }

    @Override
    protected List<Link> getLinkList() {
        return null;
    }
}

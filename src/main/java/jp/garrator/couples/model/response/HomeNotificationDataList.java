/*
 * Adapts a server JSON response into HomeNotification models through AbstractResponseDataList,
 * supplying the table class, a fresh-instance factory and home_notification_id as each row's
 * identity key; getLinkList returns null.
 */
package jp.garrator.couples.model.response;

import java.util.List;

import jp.garrator.couples.model.HomeNotification;
import jp.garrator.couples.model.Link;

import org.json.JSONObject;

public class HomeNotificationDataList extends AbstractResponseDataList<HomeNotification> {

    public HomeNotificationDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public Class<HomeNotification> getTableClass() {
        return HomeNotification.class;
    }

    @Override
    public HomeNotification createModelInstance() {
        return new HomeNotification();
    }

    @Override
    public String getIdentityKey() {
        return "home_notification_id";
    }

    @Override
    protected List<Link> getLinkList() {
        return null;
    }
}

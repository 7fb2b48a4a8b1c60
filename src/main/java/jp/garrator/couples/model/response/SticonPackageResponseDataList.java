/*
 * Adapts a server JSON response into SticonPackage models through AbstractResponseDataList,
 * supplying the table class, a fresh-instance factory and package_id as each row's identity key;
 * getLinkList returns null.
 */
package jp.garrator.couples.model.response;

import java.util.List;

import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.SticonPackage;

import org.json.JSONObject;

public class SticonPackageResponseDataList extends AbstractResponseDataList<SticonPackage> {

    public SticonPackageResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public Class<SticonPackage> getTableClass() {
        return SticonPackage.class;
    }

    @Override
    public SticonPackage createModelInstance() {
        return new SticonPackage();
    }

    @Override
    public String getIdentityKey() {
        return "package_id";
    }

    @Override
    protected List<Link> getLinkList() {
        return null;
    }
}

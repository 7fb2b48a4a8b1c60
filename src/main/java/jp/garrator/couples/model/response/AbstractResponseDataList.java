/*
 * Generic base for server responses whose data array maps to rows of one table, keyed by an
 * identity value in each element. The constructor loads the stored rows for all identities in one
 * query, merges each JSON element into the stored instance or a new one, and records which ones
 * changed. save then writes the links reported by getLinkList and afterwards the changed models,
 * each group in its own transaction.
 */
package jp.garrator.couples.model.response;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractResponseDataList<T extends Base> extends AbstractServerResponse {
    private long responseAt;

    private JSONArray jsonArraydata;

    protected List<T> parsedData;

    /**
     * Subset of parsedData whose setResponse reported a change. Only these are written by save,
     * which removes duplicate identities from it in place.
     */
    protected List<T> parsedUpdatedData;

    public AbstractResponseDataList(JSONObject jsonObject) {
        // The constructor calls the abstract getIdentityKey, getTableClass and
        // createModelInstance, which run before a subclass's own field initializers, so
        // implementations must not rely on subclass fields.
        super(jsonObject);

        this.responseAt = JsonUtil.getLong(jsonObject, ParamKeys.RESPONDED_AT);
        this.jsonArraydata = JsonUtil.getJSONArray(jsonObject, ParamKeys.DATA);

        parsedData = new ArrayList<>();
        parsedUpdatedData = new ArrayList<>();
        // Without a data array both lists stay empty, and save does nothing.
        if (getJsonArrayData() == null) {
            return;
        }
        List<Long> idList = JsonUtil.getLongList(getJsonArrayData(), getIdentityKey());
        // One query fetches all stored rows for the response's identities, instead of one lookup
        // per element.
        List<T> dbFindList = Base.findModelListByIdentityList(getTableClass(), idList);

        try {
            // A JSONException stops parsing at the failing element, and elements parsed before it
            // stay in the lists.
            for (int i = 0; i < getJsonArrayData().length(); i++) {
                JSONObject jo = getJsonArrayData().getJSONObject(i);
                // getIdentity
                long id = JsonUtil.getLong(jo, getIdentityKey());
                // create instance
                T data = Base.findModelByIdentityInList(dbFindList, id);
                if (data == null) {
                    data = createModelInstance();
                }

                // setResponse
                boolean isUpdate = data.setResponse(jo);
                parsedData.add(data);
                if (isUpdate) {
                    parsedUpdatedData.add(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getResponseAt() {
        return responseAt;
    }

    public JSONArray getJsonArrayData() {
        return jsonArraydata;
    }

    public List<T> getData() {
        return parsedData;
    }

    public List<T> getUpdatedData() {
        return parsedUpdatedData;
    }

    public abstract Class<T> getTableClass();

    protected abstract List<Link> getLinkList();

    public abstract T createModelInstance();

    public abstract String getIdentityKey();

    @Override
    public void save() {
        // An empty parsedData also skips the link save.
        if (parsedData == null || parsedData.isEmpty()) {
            return;
        }

        // Links are saved before the models that refer to them.
        saveLink();

        HashSet<Long> hs = new HashSet<Long>();
        int i = 0;
        // Keeps the first model for each identity and removes later ones in place, advancing i
        // only when nothing was removed; for identities 5, 7, 5 the list becomes 5, 7.
        while (i < parsedUpdatedData.size()) {
            if (!hs.contains(parsedUpdatedData.get(i).getIdentity())) {
                hs.add(parsedUpdatedData.get(i).getIdentity());
                i++;
            } else {
                parsedUpdatedData.remove(i);
            }
        }
        hs.clear();
        // If any save throws, endTransaction runs without setTransactionSuccessful, so the batch
        // is not marked successful.
        ActiveAndroid.beginTransaction();
        try {
            for (T base : parsedUpdatedData) {
                base.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

    }

    /**
     * Writes the links returned by getLinkList, updating stored rows that have the same identity.
     */
    protected void saveLink() {
        List<Link> linkList = getLinkList();
        if (linkList == null || linkList.isEmpty()) {
            return;
        }

        List<Long> linkIdList = new ArrayList<>();
        for (Link link : linkList) {
            linkIdList.add(link.getIdentity());
        }

        HashSet<Long> hs = new HashSet<Long>();
        int i = 0;
        // linkIdList and linkList are parallel, so removing the same index from both keeps them
        // aligned. The list returned by getLinkList is changed in place.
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
        List<Link> dbFindList = Base.findModelListByIdentityList(Link.class, linkIdList);

        for (Link link : linkList) {
            // A stored link takes the parsed values through update and is saved as the existing
            // row; a link not yet stored is saved as parsed.
            Link dbLinkData = Base.findModelByIdentityInList(dbFindList, link.getIdentity());
            if (dbLinkData != null) {
                dbLinkData.update(link);
                saveLinkList.add(dbLinkData);
            } else {
                saveLinkList.add(link);
            }
        }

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

    /**
     * JSON keys read by the constructor.
     */
    public static class ParamKeys {
        public static final String RESPONDED_AT = "responded_at";
        public static final String DATA = "data";
    }
}

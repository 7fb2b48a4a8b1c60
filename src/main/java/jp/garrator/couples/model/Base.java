/*
 * Base for the app's ActiveAndroid models: holds the columns every record shares, such as server
 * identity, timestamps and the deleted flag, and fills them from server JSON. setResponse decides
 * whether a response is newer by comparing updated_at, and subclasses use its result to choose
 * whether to copy their own fields. Static helpers convert between Date and Unix seconds and build
 * Select queries by identity or foreign key.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.util.JsonUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Base extends Model {

    public static final String TYPE_KEY = "base_type";
    public static final String DATA_KEY = "data";

    public static class ParamKeys {
        public static final String CREATED_AT = "created_at";
        public static final String UPDATED_AT = "updated_at";
        public static final String IS_FROM_ME = "is_from_me";
        public static final String IS_DELETED = "is_deleted";
    }

    @Column(name = "Count")
    protected int count;

    @Column(name = "CreatedAt")
    protected Date createdAt;

    @Column(name = "UpdatedAt")
    protected Date updatedAt;

    @Column(name = "FromMe")
    protected boolean fromMe;

    /**
     * Server-side id, separate from the local row id that Model's getId returns.
     */
    @Column(name = "Identity")
    protected long identity;

    @Column(name = "Read")
    protected boolean read;

    @Column(name = "Reference")
    protected boolean reference;

    @Column(name = "IsDeleted")
    protected boolean isDeleted;

    @Column(name = "Sent")
    protected boolean sent;

    @Column(name = "Type")
    protected int type;

    /**
     * Copies through the getters, so a source whose updatedAt is null gives this record its
     * createdAt as updatedAt.
     */
    protected void update(Base base) {
        count = base.getCount();
        createdAt = base.getCreatedAt();
        updatedAt = base.getUpdatedAt();
        fromMe = base.isFromMe();
        identity = base.getIdentity();
        read = base.isRead();
        reference = base.isReference();
        isDeleted = base.isDeleted();
        sent = base.isSent();
        type = base.getType();
    }

    public boolean setResponse(JSONObject jsonObject) {
        // The server sends seconds; for example 1500000000 becomes a Date at 1500000000000 ms.
        final Date newUpdatedAt = dateFromUnixTime(JsonUtil.getLong(jsonObject, ParamKeys.UPDATED_AT));
        // A record with no stored updatedAt always counts as updated.
        boolean isUpdate = (updatedAt == null || !updatedAt.equals(newUpdatedAt));
        if(isUpdate) {
            fromMe = JsonUtil.getBoolean(jsonObject, ParamKeys.IS_FROM_ME);
            createdAt = dateFromUnixTime(JsonUtil.getLong(jsonObject, ParamKeys.CREATED_AT));
            // A zero updated_at is stored as null, so the next response is again treated as an
            // update.
            updatedAt = newUpdatedAt.getTime() != 0 ? newUpdatedAt : null;
            isDeleted = JsonUtil.getBoolean(jsonObject, ParamKeys.IS_DELETED);
        }

        return isUpdate;
    }

    public Long saveData() {
        return super.save();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Deprecated
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        // Falls back to createdAt when no update time is stored.
        return updatedAt == null ? getCreatedAt() : updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    @Deprecated
    public void setFromMe(boolean isFromMe) {
        this.fromMe = isFromMe;
    }

    public long getIdentity() {
        return identity;
    }

    @Deprecated
    public void setIdentity(long identity) {
        this.identity = identity;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    @Deprecated
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return " count : " + getCount() + " createdAt : " + getCreatedAt() + " updatedAt : " + getUpdatedAt() + " isFromMe : " + isFromMe() + " identity : " + getIdentity() + " isRead : " + isRead() + " isReference : " + isReference() + " isDeleted : " + isDeleted() + " isSend : " + isSent() + " type : " + getType();
    }

    public static Date dateFromUnixTime(long unixTime) {
        return new Date(unixTime * 1000);
    }

    public static Date dateFromUnixTime(double unixTime) {
        return new Date((long) (unixTime * 1000));
    }

    /**
     * Integer division drops the milliseconds: 1999 ms becomes 1.
     */
    public static long dateToUnixTime(Date date) {
        return date.getTime() / 1000L;
    }

    public static double dateToFloatUnixTime(Date date) {
        return date.getTime() / 1000.0;
    }

    /**
     * Subtracts one millisecond before converting, e.g. 1500000000000 ms gives 1499999999.999.
     */
    public static double dateToFloatUnixTimeLittleLess(Date date) {
        return (date.getTime() - 1.0) / 1000.0;
    }

    /**
     * Matches the foreign key column against this record's local row id from getId, not its
     * identity.
     */
    protected final <T extends Model> T getSingle(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.getTableName(type) + "." + foreignKey + "=?", getId()).executeSingle();
    }

    /**
     * Like getSingle but returns every match and leaves out rows flagged deleted.
     */
    protected <T extends Model> List<T> getManyUtil(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.getTableName(type) + "." + foreignKey + "=? and IsDeleted = ?", getId(),0).execute();
    }

    /**
     * Writes the identities as a literal list into the WHERE clause, e.g. [5, 7] becomes "Identity
     * IN (5, 7)".
     */
    public static <T extends Base> List<T> findModelListByIdentityList(Class<? extends Base> table, List<Long> identities) {

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("(");
        for (int i = 0; i < identities.size(); i++) {
            final long value = identities.get(i);
            stringBuffer.append(value);

            if (i + 1 != identities.size()) {
                stringBuffer.append(", ");
            }
        }
        stringBuffer.append(")");

        List<T> dataList = new Select().from(table)
                .where("Identity IN " + stringBuffer.toString()).execute();

        return dataList;
    }

    /**
     * Linear scan returning the first model with that identity, or null when none has it.
     */
    public static <T extends Base>  T findModelByIdentityInList(List<T> models, long identity) {
        for(T model : models) {
            if(model.getIdentity() == identity) {
                return model;
            }
        }

        return null;
    }
}

/*
 * Records one time span that still has to be fetched for a PagingRequest, along with the page to
 * resume from, as a stored row. It can be turned into JSON and rebuilt from it, with the dates
 * carried as millisecond timestamps.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "MissingBlocks")
public class MissingBlock extends Model {

    /**
     * These keys are shared by the JSON constructor and getJsonData, so both sides of the round
     * trip must use the same names.
     */
    public static final String JSON_KEY_SINCE_UPDATED_AT = "since_updated_at";
    public static final String JSON_KEY_MAX_UPDATED_AT = "max_updated_at";
    public static final String JSON_KEY_PAGE = "page";

    @Column(name = "SinceUpdatedAt")
    public Date sinceUpdatedAt;

    @Column(name = "MaxUpdatedAt")
    public Date maxUpdatedAt;

    @Column(name = "Page")
    public int page;

    /**
     * With CASCADE, deleting the linked PagingRequest row also deletes its missing blocks.
     */
    @Column(name = "PagingRequest", onDelete = Column.ForeignKeyAction.CASCADE)
    public PagingRequest pagingRequest;

    public MissingBlock() {
    }

    public MissingBlock(PagingRequest request, Date sinceUpdatedAt, Date maxUpdatedAt) {
        this.pagingRequest = request;
        this.sinceUpdatedAt = sinceUpdatedAt;
        this.maxUpdatedAt = maxUpdatedAt;
        // A newly created span starts from the first page.
        this.page = 1;
    }

    /**
     * Rebuilds only the span and the page; pagingRequest stays null, and a missing key throws
     * JSONException.
     */
    public MissingBlock(final JSONObject jsonObject) throws JSONException {
        this.sinceUpdatedAt = new Date(jsonObject.getLong(JSON_KEY_SINCE_UPDATED_AT));
        this.maxUpdatedAt = new Date(jsonObject.getLong(JSON_KEY_MAX_UPDATED_AT));
        this.page = jsonObject.getInt(JSON_KEY_PAGE);
    }

    public JSONObject getJsonData() throws JSONException {
        JSONObject result = new JSONObject();
        // Both dates must be non-null here, or getTime throws.
        result.put(JSON_KEY_SINCE_UPDATED_AT, sinceUpdatedAt.getTime());
        result.put(JSON_KEY_MAX_UPDATED_AT, maxUpdatedAt.getTime());
        result.put(JSON_KEY_PAGE, page);
        return result;
    }

}

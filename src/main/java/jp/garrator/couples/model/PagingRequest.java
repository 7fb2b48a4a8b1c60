/*
 * PagingRequest stores, for each request URL and parameter set, the span of server update times
 * that has already been fetched. sinceUpdatedAt and maxUpdatedAt only ever move later. get returns
 * the stored row, or a new unsaved one spanning from epoch 0 to the current time. Gaps are kept as
 * MissingBlock rows that point back to this row's id.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.util.Utils;

@Table(name = "PagingRequests")
public class PagingRequest extends Model {

    @Column(name = "Url")
    private String url;

    @Column(name = "BaseParameter")
    private String baseParameter;

    @Column(name = "SinceUpdatedAt")
    private Date sinceUpdatedAt;

    @Column(name = "MaxUpdatedAt")
    private Date maxUpdatedAt;


    public static PagingRequest get(String url, Map<String, String> baseParameter) {
        PagingRequest pagingRequest = find(url, baseParameter);

        if(pagingRequest == null) {
            // This new instance is not saved here, so it has no id until the caller saves it.
            pagingRequest = new PagingRequest(url, baseParameter, new Date(0), new Date());
        }

        return pagingRequest;
    }

    /**
     * Rows are keyed by URL plus the JSON form of the parameter map, so two maps match only if
     * they serialise to the same string. A null map is looked up as an empty string.
     */
    private static PagingRequest find(String url, Map<String, String> baseParameter) {
        String baseParameterStr = Utils.mapToJsonString(baseParameter);
        if (baseParameter == null) baseParameterStr = "";

        return new Select()
                .from(PagingRequest.class)
                .where("Url = ?", url)
                .and("BaseParameter = ?", baseParameterStr)
                .executeSingle();
    }

    public PagingRequest() {
    }

    private PagingRequest(String url, Map<String, String> baseParameter, Date sinceUpdatedAt, Date maxUpdatedAt) {
        this.url = url;
        this.baseParameter = Utils.mapToJsonString(baseParameter);
        this.sinceUpdatedAt = sinceUpdatedAt;
        this.maxUpdatedAt = maxUpdatedAt;
    }

    public String getUrl() {
        return this.url;
    }

    public Map<String, String> getBaseParameter() {
        return Utils.jsonStringToMap(this.baseParameter);
    }

    /**
     * The value only moves forward: a date that is equal or earlier is ignored. For example, with
     * 10:00 stored, passing 09:00 keeps 10:00.
     */
    public void setSinceUpdatedAt(Date sinceUpdatedAt) {
        if (this.sinceUpdatedAt.before(sinceUpdatedAt)) {
            this.sinceUpdatedAt = sinceUpdatedAt;
        }
    }

    public Date getSinceUpdatedAt() {
        return this.sinceUpdatedAt;
    }

    /**
     * Uses the same forward-only rule as setSinceUpdatedAt, so the upper bound never shrinks.
     */
    public void setMaxUpdatedAt(Date maxUpdatedAt) {
        if (this.maxUpdatedAt.before(maxUpdatedAt)) {
            this.maxUpdatedAt = maxUpdatedAt;
        }
    }

    public Date getMaxUpdatedAt() {
        return this.maxUpdatedAt;
    }

    /**
     * Loads the MissingBlock rows whose PagingRequest column holds this row's id.
     */
    public List<MissingBlock> getMissingBlockList() {
        return new Select()
                .from(MissingBlock.class)
                .where("PagingRequest = ?", getId())
                .execute();
    }
}

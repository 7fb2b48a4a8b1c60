/*
 * Gson target for one modal entry; absent numeric fields stay 0 and an absent url stays null.
 */
package jp.garrator.couples.data.network.entity;

import com.google.gson.annotations.SerializedName;

public class ModalResponse {

    @SerializedName("url")
    public String url;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    @SerializedName("updated_at")
    public long updatedAt;
}

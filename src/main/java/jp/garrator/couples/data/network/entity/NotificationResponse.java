/*
 * Gson target for one notification entry; notificationId is the key NotificationConverter uses to
 * match stored models, and absent numbers stay 0.
 */
package jp.garrator.couples.data.network.entity;

import com.google.gson.annotations.SerializedName;

public class NotificationResponse {

    @SerializedName("notification_id")
    public long notificationId;

    @SerializedName("updated_at")
    public long updatedAt;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("notification_body")
    public String notificationBody;

    @SerializedName("target")
    public String target;
}

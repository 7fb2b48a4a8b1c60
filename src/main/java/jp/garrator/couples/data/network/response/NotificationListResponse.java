/*
 * Gson target for the list reply, holding the notifications and the modals; either list is null
 * when its key is absent.
 */
package jp.garrator.couples.data.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.garrator.couples.data.network.entity.ModalResponse;
import jp.garrator.couples.data.network.entity.NotificationResponse;

public class NotificationListResponse {

    @SerializedName("data")
    public List<NotificationResponse> data;

    @SerializedName("modal")
    public List<ModalResponse> modal;
}

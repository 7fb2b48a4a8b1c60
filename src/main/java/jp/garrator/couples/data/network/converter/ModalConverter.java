/*
 * Wraps each modal entry of a notification list response in a Modal model, in response order,
 * without storing anything.
 */
package jp.garrator.couples.data.network.converter;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.data.network.entity.ModalResponse;
import jp.garrator.couples.data.network.response.NotificationListResponse;
import jp.garrator.couples.model.Modal;

public class ModalConverter {

    public static List<Modal> convert(NotificationListResponse notificationListResponse) {
        List<Modal> modals = new ArrayList<>();
        // A null response or a missing modal list yields an empty list rather than null, so
        // callers can loop without checks.
        if (notificationListResponse == null || notificationListResponse.modal == null) {
            return modals;
        }

        for (ModalResponse response : notificationListResponse.modal) {
            Modal modal = new Modal();
            modal.setModalResponse(response);
            modals.add(modal);
        }

        return modals;
    }
}

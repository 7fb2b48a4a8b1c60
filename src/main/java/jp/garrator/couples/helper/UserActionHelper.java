/*
 * Tells the server, through UserActionsRequest, that the app was opened from a push notification,
 * sending the action name, the target and the push message.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.text.TextUtils;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.UserActionsRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONObject;

public class UserActionHelper {

    // open_app_from_push
    public static void sendOpenAppFromPush(Context context, String target, String pushMessage) {
        // Nothing is sent when the message is null or empty, so a start without push text makes no
        // request.
        if (TextUtils.isEmpty(pushMessage)) {
            return;
        }
        final UserActionsRequest request = UserActionsRequest.getInstance(context);
        request.createAction("open_app_from_push", target, pushMessage, new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.LOGD(LogUtils.makeLogTag(UserActionHelper.class), "Success, send server app open from push notification");
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {}
                });
    }

}

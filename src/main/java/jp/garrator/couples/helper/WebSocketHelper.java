/*
 * Keeps one static chat WebSocket and passes its JSON text messages to a listener that updates the
 * talk screen. connect opens the socket with the session id. Its callback keeps a socket only
 * while the talk fragment is flagged visible and none is held, and otherwise closes it. A kept
 * socket starts a ping loop. Timeouts, unknown hosts, error closes and missing pongs lead to
 * reconnect, which is disconnect followed by connect. Incoming text is either a "pong" that clears
 * the pending flag, or JSON handed to the listener that subscribe installs. Messages that arrive
 * before subscribe are parsed and dropped.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import jp.garrator.couples.adapter.TalkMessageAdapter;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.parser.TalkMessageParser;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.ui.talk.TalkFragment;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.util.FragmentUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketHelper {
    private static final int CHECK_DISCONNECT_TIMES = 5;
    /**
     * Null between disconnect and a successful connect; send, ping and the ping loop check it
     * before use.
     */
    private static WebSocket mWebSocket;
    private static boolean isVisibleChatFragment = false;
    /**
     * Set when a ping goes out and cleared when "pong" arrives. If it is still set at the next
     * tick, the connection is treated as dead.
     */
    private static boolean isPongNotReturned;
    private static StringCallbackListener mListener;

    public interface StringCallbackListener {
        public void onJSONCallBack(JSONObject json);
    }


    private WebSocketHelper() {
    }

    /**
     * Replaces any earlier listener; only the last subscribe receives messages. Messages are
     * ignored once the fragment is inactive or has no view.
     */
    public static void subscribe(final Context context, final TalkFragment talkFragment, final ListView listView,
                                 final TalkMessageAdapter adapter) {
        mListener = new StringCallbackListener() {
            @Override
            public void onJSONCallBack(JSONObject json) {
                if (!FragmentUtil.isInactive(talkFragment) && adapter != null && talkFragment.getView() != null) {
                    // optDouble yields NaN when the key is missing or not a number. A NaN marks
                    // the message as a chat message rather than a read-receipt update.
                    double mPartnerLastReadAt = json.optDouble("partner_last_read_at");
                    if (!Double.isNaN(mPartnerLastReadAt)) {
                        SharedPreferencesHelper.save(context,
                                "KEY_SHARED_PREFERENCE_PLAYER_LAST_READ_AT", mPartnerLastReadAt);
                        ThreadHelper.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        try {
                            final TalkMessage talkMessage = TalkMessageParser.parseTalkMessage(json, TalkMessage.MessageUpdatedByFlags.TALK);
                            talkMessage.setUpdatedByTalk(true);
                            talkMessage.save();
                            // Own messages are skipped, and so is a message whose display time
                            // equals the stored "display_at". This keeps a message already shown
                            // from being added again.
                            if (!talkMessage.isFromMe() && SharedPreferencesHelper.getDouble(context, "display_at") != talkMessage.getDisplayAt().getTime()) {
                                ThreadHelper.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        //スクロールしている時は通知を表示
                                        if (listView.getLastVisiblePosition() < adapter.getCount() - 2) {
                                            adapter.addWithNotify(talkMessage);
                                            TalkHelper.showBottomNotification(context, talkFragment.getView(), talkMessage, new TalkHelper.NotificationClickListener() {
                                                @Override
                                                public void OnNotificationClick(View v) {
                                                    listView.setSelection(adapter.getCount() - 1);
                                                }
                                            });
                                        } else {
                                            talkFragment.addWithScroll(talkMessage);
                                        }
                                        // Remembers this message's display time for the duplicate
                                        // check above.
                                        SharedPreferencesHelper.save(context, "display_at", talkMessage.getDisplayAt().getTime());
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    public static void setIsVisibleTalkFragment(boolean bool) {
        isVisibleChatFragment = bool;
    }

    /**
     * The flag is cleared so a new socket's ping loop does not reconnect at its first tick.
     */
    public static void connect() {
        isPongNotReturned = false;
        AsyncHttpClient.getDefaultInstance().websocket(getUrlWithSessionId(), "my-protocol", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(final Exception ex, final WebSocket webSocket) {
                // Any socket that arrives while the talk screen is hidden, or while another socket
                // is held, is closed rather than kept.
                if (isVisibleChatFragment && mWebSocket == null) {
                    if (webSocket == null && ex instanceof TimeoutException) {
                        ex.printStackTrace();
                        reconnect();
                    } else if (webSocket == null && ex instanceof UnknownHostException) {
                        ex.printStackTrace();
                        reconnect();
                    } else if (ex != null) {
                        ex.printStackTrace();
                    } else {
                        mWebSocket = webSocket;
                        // The closed and end callbacks share CALLBACK_COMPLETE, so either one
                        // ending with an exception triggers reconnect.
                        mWebSocket.setStringCallback(CALLBACK_STRING);
                        mWebSocket.setClosedCallback(CALLBACK_COMPLETE);
                        mWebSocket.setEndCallback(CALLBACK_COMPLETE);
                        sendConstantPing();
                    }
                } else if (webSocket != null) {
                    webSocket.close();
                }
            }
        });
    }

    /**
     * Calls close at most CHECK_DISCONNECT_TIMES (5) times while the socket still reports open,
     * then drops it. Nulling the field also stops the ping loop.
     */
    public static void disconnect() {
        if (mWebSocket != null) {
            int counter = 0;
            while (counter < CHECK_DISCONNECT_TIMES && mWebSocket.isOpen()) {
                mWebSocket.close();
                counter++;
            }
            mWebSocket = null;
        }
    }

    public static void ping() {
        WebSocketHelper.send("ping");
    }

    /**
     * Every 4000 ms sends "ping" and sets isPongNotReturned. If the socket has closed, or no
     * "pong" cleared the flag before the next tick, it reconnects instead. The loop ends once
     * mWebSocket is null or no longer the socket it started with.
     */
    private static void sendConstantPing() {
        // Captured so that a loop started for an older socket stops once reconnect installs a new
        // one.
        final WebSocket socket = mWebSocket;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mWebSocket != null && mWebSocket == socket) {
                    if (!mWebSocket.isOpen()) {
                        reconnect();
                    } else if (isPongNotReturned) {
                        reconnect();
                    } else {
                        WebSocketHelper.ping();
                        isPongNotReturned = true;
                        ThreadHelper.delayOnMainThread(this, 4000);
                    }
                }
            }
        };
        ThreadHelper.runOnUi(runnable);
    }

    public static void send(String str) {
        if (mWebSocket != null) {
            mWebSocket.send(str);
        }
    }

    /**
     * disconnect first nulls mWebSocket, which lets connect's callback accept the new socket.
     */
    private static void reconnect() {
        disconnect();
        connect();
    }

    private static String getUrlWithSessionId() {
        return ServerUrlHolder.getInstance().getWebSocketServerUrl() + "/chats?session_id=" + SessionIdHolder.getInstance().getSessionId();
    }

    /**
     * A "pong" only clears the pending flag; every other text is treated as JSON.
     */
    private static final WebSocket.StringCallback CALLBACK_STRING = new WebSocket.StringCallback() {
        @Override
        public void onStringAvailable(String s) {
            if ("pong".equals(s)) {
                isPongNotReturned = false;
                return;
            }
            jsonParse(s);
        }
    };

    private static final CompletedCallback CALLBACK_COMPLETE = new CompletedCallback() {
        @Override
        public void onCompleted(Exception ex) {
            // A close or end without an exception does not reconnect.
            if (ex != null) {
                reconnect();
            }
        }
    };

    /**
     * Text that is not a valid JSON object is logged and dropped.
     */
    private static void jsonParse(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (mListener != null) {
                mListener.onJSONCallBack(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.User;

public class TalkHelper {

	/**
	 * Stored settings live under these exact strings, so renaming a key leaves values saved under
	 * the old string unread.
	 */
	public static final String KEY_SHARED_PREFERENCE_NOTIFY_WHEN_SCREEN_ON = "jp.garrator.couples.KEY_SHARED_PREFERENCE_NOTIFY_WHEN_SCREEN_ON";
	public static final String KEY_SHARED_PREFERENCE_NOTIFY_WHEN_SCREEN_OFF = "jp.garrator.couples.KEY_SHARED_PREFERENCE_NOTIFY_WHEN_SCREEN_OFF";
	public static final String KEY_SHARED_PREFERENCE_TELL_PARTNER_CHAT_READ = "jp.garrator.couples.KEY_SHARED_PREFERENCE_TELL_PARTNER_CHAT_READ";
	public static final String KEY_SHARED_PREFERENCE_IS_STAMP_PREVIEW_SHOW = "jp.garrator.couples.KEY_SHARED_PREFERENCE_IS_STAMP_PREVIEW_SHOW";
	public static final String KEY_SHARED_PREFERENCE_BACKGROUND_IMAGE_URL = "jp.garrator.couples.KEY_SHARED_PREFERENCE_BACKGROUND_IMAGE_URL";

	/**
	 * The id, not the ordinal, is what gets persisted. getLabelArray also uses the id as an array
	 * index, so ids must stay unique and run from 0 to the number of constants minus one.
	 */
	public static enum ChatNotificationType {
		/** ダイアログで通知する */
		DIALOG(0, R.string.chat_notification_enable),
		/** 通知しない */
		NONE(1, R.string.chat_notification_disable);

		private int mId;
		private int mLabelId;

		private ChatNotificationType(int id, int labelId) {
			mId = id;
			mLabelId = labelId;
		}
		
		public int getId() {
			return mId;
		}
		
		public int getLabel() {
			return mLabelId;
		}
		
		/**
		 * Linear lookup by stored id. An id with no matching constant yields null, so the
		 * preference getters below can return null.
		 */
		public static ChatNotificationType valueOf(int id) {
			for (ChatNotificationType type : values()) {
				if (type.getId() == id)
					return type;
			}
			return null;
		}
		
		/**
		 * Label slots are filled by id, so index 0 holds the DIALOG label and index 1 the NONE
		 * label.
		 */
		public static String[] getLabelArray(Context context) {
			String[] array = new String[ChatNotificationType.values().length];
			for (ChatNotificationType type : ChatNotificationType.values()) {
				array[type.getId()] = context.getString(type.getLabel());
			}
			return array;
		}
	};

	// UtilityなのでOK
	private TalkHelper() {
	}

	/**
	 * 受信したチャットの内容を表示する
	 * @param context
	 * @param view
	 * @param talkMessage
	 * @param listener
	 */
	public static void showBottomNotification(final Context context, final View view, TalkMessage talkMessage, NotificationClickListener listener) {
		final NotificationClickListener notificationListener = listener;
		final TextView notification = (TextView) view.findViewById(R.id.fragment_talk_notification);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.appear_from_down);
		notification.startAnimation(animation);
		notification.setVisibility(View.VISIBLE);

		String name;
		// メッセージの内容を表示する
		Myself myself = Myself.find();
		// For its own messages the sender name comes from the local Myself record; otherwise the
		// partner is looked up by Myself's partner id.
		if (talkMessage.isFromMe()) {
			name = myself.getNickname();

		} else {
			name = User.findByIdentity(myself.getPartnerId()).getNickname();
		}

		// TEXT and LINK show the message text, and THINKING_OF_YOU reuses that format with the
		// heart string. The other listed kinds show a fixed per-kind phrase with the name. Any
		// unlisted kind returns here, after the banner is already visible but before the click
		// listener and the timed hide are attached.
		switch(talkMessage.getKind()) {
		case TEXT:
		case LINK:
			notification.setText(context.getString(R.string.chat_notification_message, name, talkMessage.getText()));
			break;
		case STICKER:
			notification.setText(context.getString(R.string.chat_notification_sticker, name));
			break;
		case LOCATION:
			notification.setText(context.getString(R.string.chat_notification_location, name));
			break;
		case IMAGE:
			notification.setText(context.getString(R.string.chat_notification_photo, name));
			break;
		case AUDIO:
			notification.setText(context.getString(R.string.chat_notification_voice, name));
			break;
		case VIDEO:
			notification.setText(context.getString(R.string.chat_notification_video, name));
			break;
		case THINKING_OF_YOU:
			notification.setText(context.getString(R.string.chat_notification_message, name, context.getString(R.string.talk_heart)));
			break;
		default:
			return;
		}
		// Taps are forwarded to the listener captured above.
		notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notificationListener.OnNotificationClick(view);
			}
		});
		// 5秒で非表示にする
		ThreadHelper.delayOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Runs 5000 ms later on the main thread and looks the view up again then. A banner
				// re-shown in between is therefore also hidden by the earlier timer.
				hideNotification(context, view);
			}
		}, 5000);
	}

	/**
	 * 通知バーを隠す
	 * @param context
	 * @param view
	 */
	private static void hideNotification(final Context context, final View view) {
		// The slide-down animation starts and GONE is set in the same step, using the same view id
		// as the show path.
		View notification = view.findViewById(R.id.fragment_talk_notification);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.hide_to_down);
		notification.startAnimation(animation);
		notification.setVisibility(View.GONE);
	}


	/**
	 * 画像プレビュー画面を開く
	 * @param context
	 * @param talkMessages
	 * @param selectedIndex
	 */
	public static void showImagePreview(final Context context, final List<TalkMessage> talkMessages, int selectedIndex) {
		// The whole list and selectedIndex are passed unchanged to
		// TalkMediaPreviewActivity.createIntent.
		Intent intent = TalkMediaPreviewActivity.createIntent(context, talkMessages, selectedIndex);
		context.startActivity(intent);
	}

	/**
	 * 画像プレビュー画面を開く
	 * @param context
	 * @param selectedTalkMessage
	 */
	public static void showImagePreview(final Context context, final TalkMessage selectedTalkMessage) {
		// All media messages form the preview list. indexOf uses equals and gives -1 when the
		// selected message is not among them, and that value is forwarded as is.
		List<TalkMessage> talkMessages = TalkMessage.findByMedia();
		int selectedIndex = talkMessages.indexOf(selectedTalkMessage);

		showImagePreview(context, talkMessages, selectedIndex);
	}

	/**
	 * 動画プレビュー画面を開く
	 * @param context
	 * @param selectedTalkMessage
	 */
	public static void showVideoPreview(final Context context, final TalkMessage selectedTalkMessage) {
		// 動画の準備が出来ていない場合はトーストを出す
		Uri uri = selectedTalkMessage.getVideoUri(context);
		
		// 送信中の場合
		if (uri == null) {
			ToastHelper.shortMessage(context, R.string.chat_movie_can_not_play_while_sending);
		} else {
			// Videos open in the same media preview as images, positioned on this message.
			showImagePreview(context, selectedTalkMessage);
		}
	}

	/**
	 * プログレスバーを表示する
	 * @param view
	 */
	public static void showProgressBar(final View view) {
		// Needs a root view that contains fragment_talk_progress_bar. hideProgressBar uses GONE,
		// which also removes the bar from layout.
		view.findViewById(R.id.fragment_talk_progress_bar).setVisibility(View.VISIBLE);
	}

	/**
	 * プログレスバーを非表示にする
	 * @param view
	 */
	public static void hideProgressBar(final View view) {
		view.findViewById(R.id.fragment_talk_progress_bar).setVisibility(View.GONE);
	}

	/**
	 * dp指定をpxに変換する
	 * @param context
	 * @param dp
	 * @return px
	 */
	public static int getPxFromDP(Context context, int dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 15 dp at density 1.5 gives
		// 22.5 + 0.5 = 23 px.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * sp指定をpxに変換する
	 * @param context
	 * @param sp
	 * @return px
	 */
	public static int getPxFromSP(Context context, int sp) {
		// Uses scaledDensity, which includes the user's font scale, and truncates without
		// rounding: 12 sp at 1.3 gives 15.6, cut to 15 px.
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) ((float) sp * scale);
	}

	/**
	 * トークのリストを日付順にソートする
	 * @param items
	 */
	public static void sortASC(List<TalkMessage> items) {
		// Sorts in place, oldest first. Collections.sort is stable, so messages with equal display
		// times keep their input order.
		Collections.sort(items, new Comparator<TalkMessage>() {
			@Override
			public int compare(TalkMessage lhs, TalkMessage rhs) {
				long lDate = lhs.getDisplayAt().getTime();
				long rDate = rhs.getDisplayAt().getTime();
				// Compares explicitly instead of subtracting, since a long difference cast to int
				// could overflow and flip the sign.
				return lDate > rDate ? 1 : (lDate < rDate ? -1 : 0);
			}
		});
	}

	/**
	 * 他アプリからの共有をメッセージとして取得する
	 * @param intent
	 * @return
	 */
	public static String getShareMessage(final Intent intent) {
		String message = null;
		final String action = intent.getAction();
		if (action == null) {
			return message;
		}

		switch (action) {
		case Intent.ACTION_SEND:
			CharSequence cs = intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);
			if (cs != null) 
				message = intent.getExtras().getCharSequence(Intent.EXTRA_TEXT).toString();
			break;
		case Intent.ACTION_VIEW:
			Uri uri = intent.getData();

			// urlがnullの場合はreturn
			if (uri == null) {
				return message;
			}

			// msg://new-chat?text=
			String host = uri.getHost();
			if ("msg".equals(uri.getScheme()) && "new-chat".equals(host)) {
				// メッセージを取得する
				message = uri.getQueryParameter("text");
			}

			break;
		default:
			break;
		}
		return  message;
	}

	/**
	 * チャットの記録の日付表記の高さを取得
	 * @param context
	 * @return
	 */
	public static int getDateAppearanceHeight(Context context) {
		// top is a raw 10 px and is not converted from dp. At density 2.0 and scaledDensity 2.0
		// the result is 10 + 44 + 24 = 78 px.
		int top = 10;
		int height = TalkHelper.getPxFromDP(context, 20 + 2) + TalkHelper.getPxFromSP(context, 12);
		return (top + height);
	}

	/**
	 * プログレスバーを作成
	 * @param context
	 * @return
	 */
	public static ProgressBar getProgressBar(Context context) {
		// Horizontal, determinate and capped at 100, so callers set progress as a percentage.
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.drw_progress_bar_horizontal));
		progressBar.setMax(100);
		return progressBar;
	}

	public static String getBackgroundImageUrl(Context context) {
		return SharedPreferencesHelper.getString(context, KEY_SHARED_PREFERENCE_BACKGROUND_IMAGE_URL);
	}

	public static void setMessageColor(Context context, String color) {
		// A null colour is ignored and leaves the stored value unchanged.
		if (color != null) {
			SharedPreferencesHelper.save(context, "jp.garrator.couples.KEY_SHARED_PREFERENCE_CHAT_TEXT_COLOR", color);
		}
	}

	public static void setBackgroundImageUrl(Context context, String url) {
		SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_BACKGROUND_IMAGE_URL, url);
	}
	public static boolean isBackgroundShared(Context context) {
		// This literal key is repeated in setBackgroundShared, and the two strings must stay
		// identical.
		return SharedPreferencesHelper.getBoolean(context, "jp.garrator.couples.jp.eure.couples.KEY_SHARED_PREFERENCE_BACKGROUND_ALREADY_SHARED");
	}

	public static void setBackgroundShared(Context context, boolean isAlreadyShared) {
		SharedPreferencesHelper.save(context, "jp.garrator.couples.jp.eure.couples.KEY_SHARED_PREFERENCE_BACKGROUND_ALREADY_SHARED", isAlreadyShared);
	}

	/**
	 * 画面が開いている間に新しいチャットを受信した際の通知タイプ
	 * @param context
	 * @return
	 */
	public static ChatNotificationType getNotifingWhenScreenOn(Context context) {
		// Defaults to NONE when nothing is saved; a stored id with no matching constant returns
		// null.
		return ChatNotificationType.valueOf(SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_NOTIFY_WHEN_SCREEN_ON, ChatNotificationType.NONE.getId()));
	}

	/**
	 * 画面が閉じている間に新しいチャットを受信した際の通知タイプ
	 * @param context
	 * @return
	 */
	public static ChatNotificationType getNotifingWhenScreenOff(Context context) {
		// Defaults to DIALOG when nothing is saved, the opposite of the screen-on default.
		return ChatNotificationType.valueOf(SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_NOTIFY_WHEN_SCREEN_OFF, ChatNotificationType.DIALOG.getId()));
	}

	public static void setNotificationWhenScreenOff(Context context, ChatNotificationType type) {
		// Stores the id, which getNotifingWhenScreenOff maps back with valueOf.
		SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_NOTIFY_WHEN_SCREEN_OFF, type.getId());
	}

	public static boolean getTellPartnerChatRead(Context context) {
		// Read through getBooleanInitTrue, unlike getIsChatSendByEnter, which uses getBoolean.
		return SharedPreferencesHelper.getBooleanInitTrue(context, KEY_SHARED_PREFERENCE_TELL_PARTNER_CHAT_READ);
	}

	public static void setTellPartnerChatRead(Context context, boolean tellPartnerChatRead) {
		SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_TELL_PARTNER_CHAT_READ, tellPartnerChatRead);
	}

	public static boolean getIsStampPreviewShow(Context context) {
		return SharedPreferencesHelper.getBooleanInitTrue(context, KEY_SHARED_PREFERENCE_IS_STAMP_PREVIEW_SHOW);
	}

	public static void setIsStampPreviewShow(Context context, boolean isStampPreviewShow) {
		SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_IS_STAMP_PREVIEW_SHOW, isStampPreviewShow);
		
	}

	
	public static boolean getIsChatSendByEnter(Context context) {
		// The key is a string resource, so changing that resource's text moves the setting to a
		// new key.
		return SharedPreferencesHelper.getBoolean(context, context.getString(R.string.key_send_by_enter));

	}
	
	public static void setIsChatSendByEnter(Context context, boolean isChatSendByEnter) {
		SharedPreferencesHelper.save(context, context.getString(R.string.key_send_by_enter), isChatSendByEnter);
		
	}

	/**
	 * Callback for taps on the bottom banner; it receives the tapped banner view.
	 */
	public static interface NotificationClickListener {
		public void OnNotificationClick(final View view);
	}
}

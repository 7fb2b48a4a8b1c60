/*
 * Turns an ordered list of chat messages into list rows, drawing the user's and the partner's
 * bubbles from a single row layout. getView resets most of a recycled row to GONE, then runs one
 * setter per concern, and each setter shows only the views its message needs: time, section date,
 * read and send state, text or link, sticker, photo, video, location, voice and heart. The adapter
 * keeps its own reference to the message list and overrides the list methods to work on it
 * directly. Edit mode, the selected display dates, the playing voice message and the text size are
 * shared across rows. Taps go through listener factories to the two callback interfaces.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.ConnectionHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.helper.VoiceRecorder;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Sticker;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageToken;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.request.TalkMessageRequest;
import jp.garrator.couples.ui.talk.BaseStampShopDetailActivity;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;
import jp.garrator.couples.util.ArticleLinkify;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.view.CheckableLinearLayout;
import jp.garrator.couples.view.TalkMessageWithURLThumbView;

import org.json.JSONObject;

/**
 * Instances come only from newInstance, which sorts the list in place first. Section headers and
 * the duplicate guard in add both compare a message with its neighbour, so they rely on ascending
 * display-time order.
 */
public class TalkMessageAdapter extends ArrayAdapter<TalkMessage> {

	/**
	 * The largest photo or video box, in dp. It is turned into pixels in the constructor and again
	 * after each image loads.
	 */
	private final int PHOTO_MAX_HEIGHT_DP = 120;
	private final int PHOTO_MAX_WIDTH_DP = 150;

	/**
	 * The pixel limits. They are computed as (int) density times the dp value, so the density is
	 * cut to a whole number first. Example: density 2.625 gives 2 × 120 = 240 px high and 2 × 150
	 * = 300 px wide.
	 */
	private int photoMaxHeightSp;
	private int photoMaxWidthSp;

	/**
	 * This is the list every read and write in the adapter uses. At construction it is the same
	 * object handed to ArrayAdapter's constructor. setTalkMessages later replaces only this
	 * reference.
	 */
	private List<TalkMessage> mTalkMessages;

	/**
	 * Cached in the constructor and refreshed only by resetIconUrl. partnerIconUrl stays null when
	 * no partner record exists, and setIcon then shows the placeholder.
	 */
	private String partnerIconUrl;
	private String myIconUrl;

	/**
	 * The play button of the voice message that was started last. Starting a different message
	 * unchecks it, which stops the earlier playback through that button's own listener.
	 */
	private CheckBox mLastCheckedBox;
	/**
	 * The voice message now playing, compared by reference with each row's message. A reloaded
	 * copy of the same message therefore does not count as playing.
	 */
	private TalkMessage mPlayingChat;

	/**
	 * One shared player for every row. setVoice guards only its visibility updates with a null
	 * check; the play and stop paths call it without one.
	 */
	private VoiceRecorder mVoiceRecorder;
	private LayoutInflater mLayoutInflater;

	/**
	 * UIインナークラスの型
	 */
	private static class ViewHolder {
		View convertView;
		TextView sectionDateText;

		/**
		 * The frame around my bubble. It gets the same touch, click and long-click listeners as
		 * the bubble body, so a tap on either reaches the same handler.
		 */
		FrameLayout myClickableLayout;

		/** チェックボーダ */
		CheckableLinearLayout myMessageBody;
		TextView myCreatedText;
		TextView myMessage;
		TextView myIsRead;
		ImageView mySendingArrow;
		ImageView myIcon;

		View myImageContainer;
		ImageView myImage;
		View myVideoPlay;
		ImageView mySticker;

		ImageView myExclamationImage;
		CheckableLinearLayout myVoiceBody;
		/** 再生ボーダ */
		CheckBox myVoiceButton;
		TextView myVoiceDuration;
		ViewGroup myProgressBarContainer;

		TalkMessageWithURLThumbView myURLThumbView;

		ImageView myThinkingOfYou;

		FrameLayout partnerClickableLayout;

		/** チェックボーダ */
		CheckableLinearLayout partnerMessageBody;
		TextView partnerCreatedText;
		TextView partnerMessage;
		ImageView partnerIcon;

		View partnerImageContainer;
		ImageView partnerImage;
		View partnerVideoPlay;
		ImageView partnerSticker;
		/**
		 * Only the partner side has a favourite toggle. setFavorite shows it for the partner's
		 * text and link messages.
		 */
		CheckBox partnerFavoriteCheckBox;

		CheckableLinearLayout partnerVoiceBody;
		/** 再生ボーダ */
		CheckBox partnerVoiceButton;
		TextView partnerVoiceDuration;
		TalkMessageWithURLThumbView partnerURLThumbView;
		ImageView partnerThinkingOfYou;

		/**
		 * Shown only in edit mode. Its checked state is also copied onto the four bubble bodies by
		 * setChecked.
		 */
		CheckBox deleteCheckBox;

		/**
		 * Looks up every child once, when a row is inflated, so getView can rebind a recycled row
		 * without searching the view tree again. Each row holds both the "me" and "partner"
		 * variants, and visibility decides which one appears.
		 */
		public ViewHolder(View view) {
			this.sectionDateText = (TextView) view.findViewById(R.id.chat_me_and_partner_section_date);

			this.myClickableLayout = (FrameLayout) view.findViewById(R.id.chat_me_clickable_layout);
			this.myMessageBody = (CheckableLinearLayout) view.findViewById(R.id.chat_me_message_layout);
			this.myCreatedText = (TextView) view.findViewById(R.id.chat_me_post_time);
			this.myMessage = (TextView) view.findViewById(R.id.chat_me_message);
			this.myIsRead = (TextView) view.findViewById(R.id.chat_me_is_read);
			this.mySendingArrow = (ImageView) view.findViewById(R.id.chat_me_now_sending_arrow);
			this.myIcon = (ImageView) view.findViewById(R.id.chat_me_icon);
			this.myImageContainer = view.findViewById(R.id.chat_me_photo_container);
			this.myImage = (ImageView) view.findViewById(R.id.chat_me_photo);
			this.myVideoPlay = view.findViewById(R.id.chat_me_video_play);
			this.mySticker = (ImageView) view.findViewById(R.id.chat_me_sticker);
			this.myExclamationImage = (ImageView) view.findViewById(R.id.chat_me_exclamation_image);
			this.myVoiceBody = (CheckableLinearLayout) view.findViewById(R.id.chat_me_voice_layout);
			this.myVoiceButton = (CheckBox) view.findViewById(R.id.chat_me_voice_button);
			this.myVoiceDuration = (TextView) view.findViewById(R.id.chat_me_voice_duration);
			this.myProgressBarContainer = (ViewGroup) view.findViewById(R.id.chat_me_loading_progress_bar_container);
			this.myURLThumbView = (TalkMessageWithURLThumbView) view.findViewById(R.id.chat_me_url_thumb);
			this.myThinkingOfYou = (ImageView) view.findViewById(R.id.chat_me_thinkingofyou);

			this.partnerClickableLayout = (FrameLayout) view.findViewById(R.id.chat_partner_clickable_layout);
			this.partnerMessageBody = (CheckableLinearLayout) view.findViewById(R.id.chat_partner_message_layout);
			this.partnerCreatedText = (TextView) view.findViewById(R.id.chat_partner_post_time);
			this.partnerMessage = (TextView) view.findViewById(R.id.chat_partner_message);
			this.partnerIcon = (ImageView) view.findViewById(R.id.chat_partner_icon);
			this.partnerImageContainer = view.findViewById(R.id.chat_partner_photo_container);
			this.partnerImage = (ImageView) view.findViewById(R.id.chat_partner_photo);
			this.partnerVideoPlay = view.findViewById(R.id.chat_partner_video_play);
			this.partnerSticker = (ImageView) view.findViewById(R.id.chat_partner_sticker);
			this.partnerFavoriteCheckBox = (CheckBox) view.findViewById(R.id.chat_partner_favorite);
			this.partnerVoiceBody = (CheckableLinearLayout) view.findViewById(R.id.chat_partner_voice_layout);
			this.partnerVoiceButton = (CheckBox) view.findViewById(R.id.chat_partner_voice_button);
			this.partnerVoiceDuration = (TextView) view.findViewById(R.id.chat_partner_voice_duration);
			this.partnerURLThumbView = (TalkMessageWithURLThumbView) view.findViewById(R.id.chat_partner_url_thumb);
			this.partnerThinkingOfYou = (ImageView) view.findViewById(R.id.chat_partner_thinkingofyou);

			this.deleteCheckBox = (CheckBox) view.findViewById(R.id.item_talk_delete_checkbox);
		}
	}

	/**
	 * チャットコンテンツタッチ用リスナ
	 */
	public interface ContentsClickListener {

		/**
		 * location onタップ
		 */
		void onLocationClick(TalkMessage message);

		/**
		 * link onタップ
		 */
		void onLinkClick(TalkMessage message);

		/**
		 * exclamation onタップ
		 */
		void onExclamationClick(TalkMessage message);

		/**
		 * message onロングタップ
		 */
		void onMessageLongClick(String message, boolean isLocation);

		/**
		 * image onタップ
		 */
		void onImageClick(TalkMessage message);

		/**
		 * icon onタップ
		 */
		void onIconClick(boolean isMe);

		/**
		 * Receives the number of selected messages after a delete checkbox is toggled.
		 */
		void onCheckboxClick(int itemCount);

		/**
		 * Called from the photo container when the message kind is VIDEO. IMAGE messages in the
		 * same container go to onImageClick.
		 */
		void onVideoClick(TalkMessage message);
	}

	/**
	 * The messages selected in edit mode, keyed by display date. Date equality compares
	 * milliseconds, so messages with the same display time are selected and unselected together.
	 */
	private ArrayList<Date> deleteDates = new ArrayList<>();

	/**
	 * Called without null checks from the icon, exclamation, content and checkbox handlers, so it
	 * must be non-null.
	 */
	private ContentsClickListener mContentsClickListener;

	/**
	 * チャットコンテンツタッチ用リスナ
	 */
	public interface ContentsTouchListener {
		/**
		 * contentsエリアタッチ時
		 */
		void onContentsTouched();
	}

	/**
	 * Called on ACTION_UP from the shared touch listener without a null check.
	 */
	private ContentsTouchListener mContentsTouchListener;

	/**
	 * コンストラクタ
	 *
	 * @param context 　ActivityContext
     */
	private TalkMessageAdapter(Context context, List<TalkMessage> talkMessages, VoiceRecorder voiceRecorder, ContentsClickListener contentsClickListener, ContentsTouchListener contentsTouchListener) {
		// Resource id 0 is never used to inflate, because getView inflates
		// item_chat_me_and_partner itself.
		super(context, 0, talkMessages);
		// mContext must be set before setMessageSize runs below, because that method reads the
		// preference through mContext.
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mContentsClickListener = contentsClickListener;
		mContentsTouchListener = contentsTouchListener;
		mTalkMessages = talkMessages;

		mVoiceRecorder = voiceRecorder;

		// Used without a null check, so a Myself record must exist before the adapter is built.
		Myself myself = Myself.find();
		myIconUrl = myself.getImageUrl();
		User partner = User.findByIdentity(myself.getPartnerId());
		if (partner != null) {
			partnerIconUrl = User.findByIdentity(myself.getPartnerId()).getImageUrl();
		}

		// Loads the stored text size, 16 by default. It also calls notifyDataSetChanged, even
		// though no list is attached yet.
		setMessageSize();

		photoMaxHeightSp = (int) WindowHelper.getDisplayDensity(getContext()) * PHOTO_MAX_HEIGHT_DP;
		photoMaxWidthSp = (int) WindowHelper.getDisplayDensity(getContext()) * PHOTO_MAX_WIDTH_DP;
	}

	/**
	 * Sorts the caller's list in place into ascending order. The adapter then keeps that same
	 * list, so the caller sees the new order too.
	 */
	public static TalkMessageAdapter newInstance(Context context, List<TalkMessage> talkMessages, VoiceRecorder voiceRecorder, ContentsClickListener contentsClickListener, ContentsTouchListener contentsTouchListener){
		TalkHelper.sortASC(talkMessages);
		return new TalkMessageAdapter(context, talkMessages, voiceRecorder, contentsClickListener, contentsTouchListener);
	}

	/**
	 * The search term to highlight in text messages. Null or empty turns highlighting off. A
	 * change shows only after the next rebind.
	 */
	private String mKeyword;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getItem returns null for an empty list and the last message for a position past the end.
		// The code below dereferences the message, so it assumes a non-empty list.
		final TalkMessage talkMessage = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			// 新たにViewHolderを作り直す
			convertView = mLayoutInflater.inflate(R.layout.item_chat_me_and_partner, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Must run first. A recycled row may still show views from another message kind, and the
		// setters that follow only ever turn views on.
		setGone(holder);

		// Runs before the content setters so the bubble bodies already carry the selection state
		// when they become visible.
		setDeleteCheckbox(holder, talkMessage);

		setIcon(holder, talkMessage);

		// 時刻のセット
		setDisplayAt(holder, talkMessage);

		// セクション日付のセット
		setSection(holder, talkMessage, position);

		setIsRead(holder, talkMessage);

		setIsSent(holder, talkMessage);

		setProgressBar(holder, talkMessage);

		/** talk本文セット */
		setMessage(holder, talkMessage);

		/** stickerセット */
		setSticker(holder, talkMessage);

		/** 写真*/
		setPhotoImage(holder, talkMessage);

		/** 動画 */
		setVideo(holder, talkMessage);

		/** 位置情報セット */
		setLocation(holder, talkMessage);

		/** ボイス */
		setVoice(holder, talkMessage);

		setFavorite(holder, talkMessage);

		setChatTextColor(holder, talkMessage);

		setThinkingOfYou(holder, talkMessage);

		// In edit mode the interactive children are disabled, so rows cannot start playback,
		// toggle favourites or follow links while messages are being selected.
		holder.myVoiceButton.setEnabled(!mIsEditMode);
		holder.myMessage.setEnabled(!mIsEditMode);
		holder.myURLThumbView.setEnabled(!mIsEditMode);

		holder.partnerVoiceButton.setEnabled(!mIsEditMode);
		holder.partnerFavoriteCheckBox.setEnabled(!mIsEditMode);
		holder.partnerMessage.setEnabled(!mIsEditMode);
		holder.partnerURLThumbView.setEnabled(!mIsEditMode);

		return convertView;
	}

	@Override
	public void add(TalkMessage object) {
		// A new message is dropped when it has the same unix time as the last message. It is also
		// dropped when the last message lies after TimeHelper's current time plus 5000. Example:
		// last 1000 and new 1000 means the new one is ignored. Nothing here notifies the view;
		// addWithNotify does.
		if (!this.isEmpty()) {
			long lastDate = Base.dateToUnixTime(getItem(getCount() - 1).getDisplayAt());
			long newItemDate = Base.dateToUnixTime(object.getDisplayAt());

			if (lastDate == newItemDate) {
				return;
			}

			double currentTime = TimeHelper.getCurrentTime() + 5000;
			if (currentTime != 0 && lastDate > currentTime) {
				return;
			}
		}

		// Appended at the end without sorting, so the caller must add messages in display-time
		// order.
		mTalkMessages.add(object);
	}

	@Override
	public void addAll(Collection<? extends TalkMessage> collection) {
		// Adds without the duplicate or time checks used by add, and without notifying.
		mTalkMessages.addAll(collection);
	}

	@Override
	public TalkMessage getItem(int position) {
		// Example of the clamp: with 3 messages, position 5 returns index 2. An empty list gives
		// null, so callers must check before dereferencing.
		if (mTalkMessages.size() == 0) {
			return null;
		} else if (position >= mTalkMessages.size()) {
			return mTalkMessages.get(mTalkMessages.size() - 1);
		}
		return mTalkMessages.get(position);
	}

	@Override
	public int getCount() {
		return mTalkMessages.size();
	}

	@Override
	public void clear() {
		// Empties the list without notifying. The caller must call notifyDataSetChanged.
		mTalkMessages.clear();
	}

	@Override
	public void remove(TalkMessage object) {
		// Removes the first match by equals, without notifying.
		mTalkMessages.remove(object);
	}

	public void setHighlightKeyword(String keyword) {
		mKeyword = keyword;
	}

	/**
	 * Swaps in a new list and redraws. Later add, insert and clear calls change this new list.
	 */
	public void setTalkMessages(List<TalkMessage> messages) {
		mTalkMessages = messages;
		notifyDataSetChanged();
	}

	private boolean mIsEditMode = false;

	/**
	 * Does not redraw. The caller must notify so the checkboxes and disabled states appear.
	 */
	public void setIsEdit(boolean isEdit) {
		mIsEditMode = isEdit;
	}

	public boolean isEditSelected(Date date) {
		return deleteDates.contains(date);
	}

	/**
	 * Clears the selection only. The rows keep their checks until the next notifyDataSetChanged.
	 */
	public void clearEditSelected() {
		deleteDates.clear();
	}

	/**
	 * Decides whether a row starts a new date section. Position 0 always does. Other rows compare
	 * CalendarHelper's default-format strings for their own display date and the previous one, and
	 * a difference starts a section. A null date on either side means no header.
	 */
	public boolean isSelection(int position){
		boolean isSelection = false;

		if(position == 0) {
			isSelection = true;
		} else {
			if (position - 1 >= 0) {
				TalkMessage beforeTalk = getItem(position - 1);
				TalkMessage currentTalk = getItem(position);

				if(beforeTalk.getDisplayAt() != null
						&& currentTalk.getDisplayAt() != null
						&& !CalendarHelper.getStringFromDate(beforeTalk.getDisplayAt(), null).equals(CalendarHelper.getStringFromDate(currentTalk.getDisplayAt(), null))){
					isSelection = true;
				}
			}
		}
		return isSelection;
	}

	/**
	 * Notifies even when add drops the message.
	 */
	public void addWithNotify(TalkMessage chat) {
		add(chat);
		notifyDataSetChanged();
	}

	/**
	 * Uses ArrayAdapter's sort with an ascending display-time comparator. Example: 1000 against
	 * 2000 gives -1, and equal times give 0. A null display date throws a NullPointerException.
	 */
	public void sort(){

		this.sort(new Comparator<TalkMessage>() {
			@Override
			public int compare(TalkMessage lhs, TalkMessage rhs) {

				long lDate = lhs.getDisplayAt().getTime();
				long rDate = rhs.getDisplayAt().getTime();

				return ( lDate > rDate  ? 1 : ( lDate < rDate ) ? -1 : 0 );

			}
		});

	}

	/**
	 * Each message is inserted at index 0, so the input order is reversed. Passing [c, b, a] puts
	 * a, b, c at the top. Older history should therefore be passed newest first.
	 */
	public void insertAllToTop(List<TalkMessage> talkMessages) {
		for (TalkMessage talkMessage : talkMessages) {
			mTalkMessages.add(0, talkMessage);
		}
		notifyDataSetChanged();
	}

	/**
	 * The size is read as an integer preference with a default of 16. It is used as sp in
	 * setTextSize and, times density, as the sticon pixel size.
	 */
	public void setMessageSize(){
		mMessageSize = SharedPreferencesHelper.getInteger(mContext, mContext.getString(R.string.key_shared_preference_talk_character_size), 16);
		notifyDataSetChanged();
	}

	/**
	 * とりあえずまっさらにする
     * @param viewHolder
     */
	private void setGone(ViewHolder viewHolder) {
		// Hides every view that a setter may later show, including the delete checkbox. Children
		// such as the voice button stay visible but are hidden with their parents.
		viewHolder.sectionDateText.setVisibility(View.GONE);
		viewHolder.myProgressBarContainer.setVisibility(View.GONE);
		viewHolder.myMessageBody.setVisibility(View.GONE);
		viewHolder.myIcon.setVisibility(View.GONE);
		viewHolder.myIsRead.setVisibility(View.GONE);
		viewHolder.mySendingArrow.setVisibility(View.GONE);
		viewHolder.myImageContainer.setVisibility(View.GONE);
		viewHolder.myImage.setVisibility(View.GONE);
		viewHolder.myVideoPlay.setVisibility(View.GONE);
		viewHolder.mySticker.setVisibility(View.GONE);
		viewHolder.myExclamationImage.setVisibility(View.GONE);
		viewHolder.myCreatedText.setVisibility(View.GONE);
		viewHolder.myVoiceBody.setVisibility(View.GONE);
		viewHolder.myURLThumbView.setVisibility(View.GONE);
		viewHolder.myThinkingOfYou.setVisibility(View.GONE);

		viewHolder.partnerMessageBody.setVisibility(View.GONE);
		viewHolder.partnerIcon.setVisibility(View.GONE);
		viewHolder.partnerImageContainer.setVisibility(View.GONE);
		viewHolder.partnerImage.setVisibility(View.GONE);
		viewHolder.partnerVideoPlay.setVisibility(View.GONE);
		viewHolder.partnerSticker.setVisibility(View.GONE);
		viewHolder.partnerCreatedText.setVisibility(View.GONE);
		viewHolder.partnerFavoriteCheckBox.setVisibility(View.GONE);
		viewHolder.partnerVoiceBody.setVisibility(View.GONE);
		viewHolder.partnerURLThumbView.setVisibility(View.GONE);
		viewHolder.partnerThinkingOfYou.setVisibility(View.GONE);

		viewHolder.deleteCheckBox.setVisibility(View.GONE);
	}

	/**
	 * Shows only the sender's icon. Taps are ignored in edit mode. A null or empty URL loads the
	 * placeholder drawable instead, and neither load animates.
	 */
	private void setIcon(ViewHolder viewHolder, final TalkMessage talkMessage) {
		ImageView iconImage;
		String imageUrl;
		if (talkMessage.isFromMe()) {
			iconImage = viewHolder.myIcon;
			imageUrl = myIconUrl;
		} else {
			iconImage = viewHolder.partnerIcon;
			imageUrl = partnerIconUrl;
		}
		iconImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mIsEditMode){
					mContentsClickListener.onIconClick(talkMessage.isFromMe());
				}
			}
		});

		iconImage.setVisibility(View.VISIBLE);

		if(TextUtils.isEmpty(imageUrl)){
			Glide.with(getContext())
					.load(R.drawable.image_placeholder)
					.dontAnimate()
					.into(iconImage);
		}else{
			Glide.with(getContext())
					.load(imageUrl)
					.dontAnimate()
					.into(iconImage);
		}
	}

	/**
	 * Writes an HH:mm time into the sender's label. A null display time leaves the label hidden.
	 */
	private void setDisplayAt(ViewHolder viewHolder, TalkMessage talkMessage) {

		if (talkMessage.getDisplayAt() != null) {
			TextView textView;
			if (talkMessage.isFromMe()) {
				textView = viewHolder.myCreatedText;
			} else {
				textView = viewHolder.partnerCreatedText;
			}
			textView.setText(CalendarHelper.getStringFromDate(talkMessage.getDisplayAt(), "HH:mm"));
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null display time skips this block, so the header stays hidden from setGone.
	 */
	private void setSection(ViewHolder viewHolder, TalkMessage talkMessage, int position){
		if(talkMessage.getDisplayAt() != null){
			if (isSelection(position)) {
				viewHolder.sectionDateText.setVisibility(View.VISIBLE);

				// 日付表示用文字列
				String mTextSectionDate = DateUtils.getMonthDayWeek(getContext(), talkMessage.getDisplayAt().getTime());
				viewHolder.sectionDateText.setText(mTextSectionDate);
			} else {
				viewHolder.sectionDateText.setVisibility(View.GONE);
			}
		}
	}

	private void setIsRead(ViewHolder viewHolder, final TalkMessage talkMessage){

		// The stored last-read stamp is compared as fractional unix time with each message's
		// display time.
		double lastReadAt = SharedPreferencesHelper.getDouble(getContext(), "KEY_SHARED_PREFERENCE_PLAYER_LAST_READ_AT");

		// Messages at or before the stored last-read time are marked read on the model itself
		// during binding. Only my SENT messages show the read label.
		if (Base.dateToFloatUnixTime(talkMessage.getDisplayAt()) <= lastReadAt) {

			// Only a SENT message of mine gets the read label. The partner's messages and failed
			// or sending ones only have their model flag updated.
			if (talkMessage.isFromMe() && talkMessage.getState() == TalkMessage.State.SENT) {
				talkMessage.setRead(true);
				viewHolder.myIsRead.setVisibility(View.VISIBLE);
				viewHolder.myIsRead.setText(getContext().getString(R.string.chat_is_read));
			}

		} else {
			// Messages after the stamp are set unread on the model. Binding can therefore clear a
			// read flag if the stored stamp is older than the message.
			talkMessage.setRead(false);
		}
	}

	private void setIsSent(ViewHolder viewHolder, final TalkMessage talkMessage){
		ImageView imageView = viewHolder.myExclamationImage;

		// A failed send shows the exclamation icon. Tapping it goes to onExclamationClick even in
		// edit mode.
		if(talkMessage.getState() == TalkMessage.State.FAILED) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContentsClickListener.onExclamationClick(talkMessage);
				}
			});
		} else {
			// Makes my time label visible for every message that did not fail, whichever side sent
			// it.
			viewHolder.myCreatedText.setVisibility(View.VISIBLE);
		}

		if (talkMessage.getState() == TalkMessage.State.SENDING){
			viewHolder.mySendingArrow.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The progress bar belongs to the message, not to the row. It is shown only for my messages
	 * that have a local content path.
	 */
	private void setProgressBar(ViewHolder viewHolder, TalkMessage talkMessage){

		ProgressBar progressBar = talkMessage.getProgressBar();
		if(progressBar != null && talkMessage.isFromMe() && talkMessage.getContentPath() != null){
			// addView needs a bar with no parent. A bar still attached to another row's container
			// is left there, and this row shows nothing.
			if(progressBar.getParent() == null){
				// Removes any bar another message left in this recycled container before adding
				// this message's bar.
				viewHolder.myProgressBarContainer.removeView(progressBar);
				viewHolder.myProgressBarContainer.removeAllViewsInLayout();
				viewHolder.myProgressBarContainer.addView(progressBar);
			}

			// 完了前のみ表示
			if (progressBar.getProgress() < progressBar.getMax())
				viewHolder.myProgressBarContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles text and link kinds with non-null text. It builds the spans and chooses the side,
	 * then wires the listeners and the link preview.
	 */
	private void setMessage(ViewHolder viewHolder, TalkMessage talkMessage){
		if (talkMessage.isTextOrLink() && talkMessage.getText() != null) {
			View messageLayout;
			TextView messageTextView;
			View messageBody;
			TalkMessageWithURLThumbView urlThumbLayout;

			if (talkMessage.isFromMe()) {
				messageLayout = viewHolder.myClickableLayout;
				messageTextView = viewHolder.myMessage;
				messageBody = viewHolder.myMessageBody;
				urlThumbLayout = viewHolder.myURLThumbView;
				// Only my bubble takes the theme's bubble background. The partner bubble keeps the
				// background from the layout.
				setMessageBodyColor(messageBody);
			} else {
				messageLayout = viewHolder.partnerClickableLayout;
				messageTextView = viewHolder.partnerMessage;
				messageBody = viewHolder.partnerMessageBody;
				urlThumbLayout = viewHolder.partnerURLThumbView;
			}

			messageBody.setVisibility(View.VISIBLE);

			// Removes the location flag icon that setLocation may have left on this recycled text
			// view.
			messageTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			String message = talkMessage.getText();

			SpannableString spannableString = new SpannableString(message);

			// The sticon size is in pixels: text size times density. Example: 16 × 3.0 gives 48.
			List<TalkMessageToken> tokenList = TalkMessageHelper.getSticonSpanTokens(mContext, message, (int) (mMessageSize * WindowHelper.getDisplayDensity(mContext)));

			for (TalkMessageToken token : tokenList) {
				// Each token supplies its own span, range and flags, and these are applied before
				// the keyword highlight.
				spannableString.setSpan(token.characterStyle, token.beginIndex, token.endIndex, token.flags);
			}

			// 空のキーワードでは検索位置が進まないため強調しない
			if (mKeyword != null && !mKeyword.isEmpty()) {
				int keywordLength = mKeyword.length();
				int startIndex = -1;
				// Finds matches without overlap by restarting past each match. Example: "abcab"
				// with "ab" finds 0, then searches from 2 and finds 3, then searches from 5 and
				// finds none.
				for (startIndex = message.indexOf(mKeyword); 0 <= startIndex; startIndex = message.indexOf(mKeyword, startIndex + keywordLength)) {
					int endIndex = startIndex + keywordLength;
					BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.YELLOW);
					spannableString.setSpan(backgroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			messageTextView.setText(spannableString);
			messageTextView.setTextSize(mMessageSize);
			// Runs after setText, once the sticon and highlight spans are already on the text.
			ArticleLinkify.addLinks(LinkRequest.ActionFrom.TALK, messageTextView, Linkify.WEB_URLS);

			messageBody.setOnTouchListener(getOnTouchListener());
			// Clearing the click listener removes a location tap handler left from an earlier
			// bind. A text bubble has no tap action, only long-press.
			messageBody.setOnClickListener(null);
			messageBody.setOnLongClickListener(getOnLongClickListener(talkMessage));

			messageLayout.setOnTouchListener(getOnTouchListener());
			messageLayout.setOnClickListener(null);
			messageLayout.setOnLongClickListener(getOnLongClickListener(talkMessage));

			Link link = talkMessage.getLink();
			// A preview appears only when the message has a link that Link.canDisplayLink accepts.
			// Otherwise the thumb is hidden and its click handler cleared.
			if (link != null && Link.canDisplayLink(link)) {
				urlThumbLayout.setVisibility(View.VISIBLE);
				urlThumbLayout.setLink(link);
				urlThumbLayout.setTextSize(mMessageSize);
				urlThumbLayout.setOnClickListener(getOnClickListener(talkMessage));
				// Dims the preview while it is pressed. Returning false lets the click listener
				// still run.
				urlThumbLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!mIsEditMode) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								v.setAlpha(0.5f);
							}
							if (MotionEvent.ACTION_UP == event.getAction()) {
								v.setAlpha(1);
							}
							if (MotionEvent.ACTION_CANCEL == event.getAction()) {
								v.setAlpha(1);
							}
						}
						return false;
					}
				});
			} else {
				urlThumbLayout.setVisibility(View.GONE);
				urlThumbLayout.setOnClickListener(null);
			}

			// With a multiplier of 0, the line height becomes the added amount alone. Example: a
			// 50 px line height under 1.2 × 48 = 57.6 becomes 52.5 px.
			if (messageTextView.getLineHeight() < messageTextView.getTextSize() * 1.2) {
				messageTextView.setLineSpacing(messageTextView.getLineHeight() * 1.05f, 0);
			}
		}
	}

	/**
	 * The message text holds the sticker id. The image comes from, in order: the model's local
	 * file, the model's URL, or a server lookup by id.
	 */
	private void setSticker(ViewHolder viewHolder, TalkMessage talkMessage){
		if (talkMessage.getKind() == TalkMessage.Kind.STICKER &&
				talkMessage.getText() != null) {

			ImageView stickerView;
			if (talkMessage.isFromMe()) {
				stickerView = viewHolder.mySticker;
			} else {
				stickerView = viewHolder.partnerSticker;
			}
			stickerView.setVisibility(View.VISIBLE);
			stickerView.setOnTouchListener(getOnTouchListener());
			stickerView.setOnClickListener(getOnClickListener(talkMessage));
			stickerView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			Sticker sticker = talkMessage.getSticker();
			if (sticker == null) {
				final ImageView targetView = stickerView;
				// Long.parseLong throws a NumberFormatException if the text is not a number.
				Sticker.getSticker(getContext(), Long.parseLong(talkMessage.getText()), new RequestListener.SuccessListener<Sticker>() {
					@Override
					public void onResponse(Sticker response) {
						if (getContext() != null) {
							try {
								// The request finishes later, so this catch handles the exceptions
								// Glide throws when its context can no longer load.
								Glide.with(getContext())
										.load(response.getImageUrl())
										.dontAnimate()
										.thumbnail(0.3f)
										.into(targetView);
							} catch (IllegalArgumentException | IllegalStateException e) {
								e.printStackTrace();
							}
						}
					}
				}, new RequestListener.FailureListener() {
					@Override
					public void onErrorResponse(CouplesError error) {

					}
				});

			} else {

				// A local file is preferred, then the sticker's URL, and only then a network
				// lookup.
				File localImage = sticker.getImageFile(getContext());
				if (localImage.exists()) {
					Glide.with(getContext())
							.load(localImage)
							.dontAnimate()
							.into(stickerView);
				} else {
					if (sticker.getImageUrl() != null) {
						Glide.with(getContext())
								.load(sticker.getImageUrl())
								.dontAnimate()
								.into(stickerView);
					} else {
						final ImageView targetView = stickerView;
						Sticker.getSticker(getContext(), sticker.getIdentity(), new RequestListener.SuccessListener<Sticker>() {
							@Override
							public void onResponse(Sticker response) {
								if (getContext() != null) {
									try {
										Glide.with(getContext())
												.load(response.getImageUrl())
												.dontAnimate()
												.into(targetView);
									} catch (IllegalArgumentException | IllegalStateException e) {
										e.printStackTrace();
									}
								}
							}
						}, new RequestListener.FailureListener() {
							@Override
							public void onErrorResponse(CouplesError error) {

							}
						});
					}
				}
			}
		}
	}

	/**
	 * A local content path is preferred over the remote URL, which is requested at 300×300 without
	 * the CDN. With neither, the photo stays hidden.
	 */
	private void setPhotoImage(ViewHolder viewHolder, TalkMessage talkMessage){
		/** 写真 */
		if (talkMessage.getKind() == TalkMessage.Kind.IMAGE) {
			String contentPath = null;
			if (talkMessage.getContentPath() != null) {
				contentPath = talkMessage.getContentPath();
			} else if (talkMessage.getContentUrl() != null) {
				contentPath = UrlHelper.Image.getUrlWithoutCdn(talkMessage.getContentUrl(), 300, 300);
			} else {
				return;
			}

			View imageContainer;
			ImageView image;
			if (talkMessage.isFromMe()) {
				imageContainer = viewHolder.myImageContainer;
				image = viewHolder.myImage;
			} else {
				imageContainer = viewHolder.partnerImageContainer;
				image = viewHolder.partnerImage;
			}

			imageContainer.setOnTouchListener(getOnTouchListener());
			imageContainer.setOnClickListener(getOnClickListener(talkMessage));
			imageContainer.setOnLongClickListener(getOnLongClickListener(talkMessage));
			imageContainer.setVisibility(View.VISIBLE);
			image.setVisibility(View.VISIBLE);

			final View photoContainer = imageContainer;

			// Loads a bitmap with a 30% thumbnail first. Once the full image arrives, the
			// container is sized to the fixed maximum height and to the width from getPhotoWidth.
			Glide.with(getContext())
					.load(contentPath)
					.asBitmap()
					.dontAnimate()
					.thumbnail(0.3f)
                    .into(new BitmapImageViewTarget(image){
						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
							super.onResourceReady(resource, glideAnimation);
							int width = getPhotoWidth(resource);
							// Same truncated-density height as photoMaxHeightSp, so every photo
							// row has the same height.
							photoContainer.getLayoutParams().height =  (int) WindowHelper.getDisplayDensity(getContext()) * PHOTO_MAX_HEIGHT_DP;
							photoContainer.getLayoutParams().width = width;
						}
                    });
		}
	}

	/**
	 * Shares the photo views and adds the play overlay. An existing local file is used; otherwise
	 * the remote thumbnail, requested at 300×300, is loaded.
	 */
	private void setVideo(final ViewHolder viewHolder, TalkMessage talkMessage){
		/** 動画 */
		if (talkMessage.getKind() == TalkMessage.Kind.VIDEO) {
			String url = UrlHelper.Image.getUrlWithoutCdn(talkMessage.getContentThumbnailUrl(), 300, 300);

			View imageContainer;
			ImageView image;
			View videoPlay;
			if (talkMessage.isFromMe()) {
				imageContainer = viewHolder.myImageContainer;
				image = viewHolder.myImage;
				videoPlay = viewHolder.myVideoPlay;
			} else {
				imageContainer = viewHolder.partnerImageContainer;
				image = viewHolder.partnerImage;
				videoPlay = viewHolder.partnerVideoPlay;
			}

			imageContainer.setOnTouchListener(getOnTouchListener());
			imageContainer.setOnClickListener(getOnClickListener(talkMessage));
			imageContainer.setOnLongClickListener(getOnLongClickListener(talkMessage));
			imageContainer.setVisibility(View.VISIBLE);
			image.setVisibility(View.VISIBLE);
			videoPlay.setVisibility(View.VISIBLE);

			if(talkMessage.getContentPath() == null){
				showContentThumbnailUrl(url, imageContainer, image);
			}else{
				File file = new File(talkMessage.getContentPath());
				if(file.exists()){
					final View photoContainer = imageContainer;

					Glide.with(getContext())
							.load(file)
							.asBitmap()
							.dontAnimate()
							.thumbnail(0.3f)
							.into(new BitmapImageViewTarget(image){
								@Override
								public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
									super.onResourceReady(resource, glideAnimation);
									int width = getPhotoWidth(resource);
									photoContainer.getLayoutParams().height =  (int) WindowHelper.getDisplayDensity(getContext()) * PHOTO_MAX_HEIGHT_DP;
									photoContainer.getLayoutParams().width = width;
								}
							});
				}else{
					showContentThumbnailUrl(url, imageContainer, image);
				}
			}
		}
	}

	/**
	 * Loads a remote thumbnail into the given image view and resizes its container the same way
	 * setPhotoImage does.
	 */
	private void showContentThumbnailUrl(String url, final View imageContainer, ImageView imageView){

		Glide.with(getContext())
				.load(url)
				.asBitmap()
				.dontAnimate()
				.thumbnail(0.3f)
				.into(new BitmapImageViewTarget(imageView){
					@Override
					public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
						super.onResourceReady(resource, glideAnimation);
						int width = getPhotoWidth(resource);
						imageContainer.getLayoutParams().height =  (int) WindowHelper.getDisplayDensity(getContext()) * PHOTO_MAX_HEIGHT_DP;
						imageContainer.getLayoutParams().width = width;
					}
				});
	}

	/**
	 * The location shares the text bubble. It gets the flag icon and the label plus the message
	 * text. Tapping reaches onLocationClick through the view-id switch in getOnClickListener.
	 */
	private void setLocation(ViewHolder viewHolder, TalkMessage talkMessage){
		/** 位置情報セット */
		if (talkMessage.getKind() == TalkMessage.Kind.LOCATION) {
			View messageLayout;
			TextView messageTextView;
			View messageBody;

			if (talkMessage.isFromMe()) {
				messageLayout = viewHolder.myClickableLayout;
				messageTextView = viewHolder.myMessage;
				messageBody = viewHolder.myMessageBody;
				setMessageBodyColor(messageBody);
			} else {
				messageLayout = viewHolder.partnerClickableLayout;
				messageTextView = viewHolder.partnerMessage;
				messageBody = viewHolder.partnerMessageBody;
			}

			messageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_information_flag, 0, 0, 0);
			messageTextView.setText(getContext().getString(R.string.chat_message_send_location_label) + talkMessage.getText());
			messageTextView.setTextSize(mMessageSize);

			messageBody.setVisibility(View.VISIBLE);
			messageBody.setOnTouchListener(getOnTouchListener());
			messageBody.setOnClickListener(getOnClickListener(talkMessage));
			messageBody.setOnLongClickListener(getOnLongClickListener(talkMessage));

			messageLayout.setOnTouchListener(getOnTouchListener());
			messageLayout.setOnClickListener(getOnClickListener(talkMessage));
			messageLayout.setOnLongClickListener(getOnLongClickListener(talkMessage));
		}
	}

	/**
	 * Needs an AUDIO kind and either a remote URL or a local path. Each bind makes a new seek
	 * listener tied to this row's button and duration label.
	 */
	private void setVoice(final ViewHolder viewHolder, final TalkMessage talkMessage){
		/** ボイス */
		if (talkMessage.getKind() == TalkMessage.Kind.AUDIO &&
				(talkMessage.getContentUrl() != null || talkMessage.getContentPath() != null)) {
			View messageBody;
			CheckBox voiceButton;
			TextView voiceDuration;

			if (talkMessage.isFromMe()) {
				messageBody = viewHolder.myVoiceBody;
				voiceButton = viewHolder.myVoiceButton;
				voiceDuration = viewHolder.myVoiceDuration;
				setMessageBodyColor(messageBody);
			} else {
				messageBody = viewHolder.partnerVoiceBody;
				voiceButton = viewHolder.partnerVoiceButton;
				voiceDuration = viewHolder.partnerVoiceDuration;
			}
			messageBody.setVisibility(View.VISIBLE);

			final View finalMessageBody = messageBody;
			final CheckBox finalVoiceButton = voiceButton;
			final TextView finalVoiceDuration = voiceDuration;
			final VoiceRecorder.OnSeekGetListener listener = new VoiceRecorder.OnSeekGetListener() {
				@Override
				public void onSeekGet(long currentDuration) {
                    // Updates arrive for the whole playback. They are written only while this
                    // message is still the one playing.
                    if (talkMessage == mPlayingChat){
                        finalVoiceDuration.setText(TimeHelper.getMSExpressionFromMills(currentDuration));
                    }
                }

				@Override
				public void onSeekEnd() {
					finalVoiceButton.setChecked(false);
					mPlayingChat = null;
					talkMessage.setCurrentDuration(0);
					notifyDataSetChanged();
				}
			};

			voiceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!mIsEditMode) {
						// With no network, the toggle is reverted. CompoundButton does not notify
						// again while it is already dispatching, so the revert does not recurse.
						if (!ConnectionHelper.isConnectingToInternet(getContext())) {
							buttonView.setChecked(!isChecked);
							ToastHelper.shortMessage(getContext(), getContext().getString(R.string.message_no_internet_connection),
									Gravity.BOTTOM, 0, 40);
						} else {
							if (isChecked && talkMessage != mPlayingChat) {
								// The old button must be unchecked before mPlayingChat is
								// reassigned. Its listener still sees its message as playing and
								// so stops the player.
								if (mLastCheckedBox != null && mLastCheckedBox != finalVoiceButton) {
									mLastCheckedBox.setChecked(false);
								}
								mLastCheckedBox = talkMessage.isFromMe() ? (CheckBox) finalMessageBody.findViewById(R.id.chat_me_voice_button) : (CheckBox) finalMessageBody.findViewById(R.id.chat_partner_voice_button);
								mPlayingChat = talkMessage;
								mVoiceRecorder.setIsUpdetable(true);
								if(talkMessage.getContentUrl() != null){
									// A remote URL is preferred over the local path. Playback
									// resumes from the message's stored position.
									mVoiceRecorder.startDownloadWithRepeat(talkMessage.getContentUrl(), listener, talkMessage.getCurrentDuration());
								} else {
									mVoiceRecorder.startRepeatLocalRecord(talkMessage.getContentPath(), listener, talkMessage.getCurrentDuration());
								}
							} else if (!isChecked && talkMessage == mPlayingChat) {
								mPlayingChat = null;
								mVoiceRecorder.stopRepeat();
								mVoiceRecorder.setIsUpdetable(false);
								talkMessage.setCurrentDuration(talkMessage.getDuration());
								finalVoiceDuration.setText(TimeHelper.getMSExpressionFromSecs(talkMessage.getDuration()));
							}
						}
					}
                }
            });

			// When this row is on screen and holds the playing message, seek updates are sent to
			// it. Any other visible row turns updates off.
			if (mVoiceRecorder != null) {
                if (messageBody.isShown() && talkMessage != mPlayingChat) {
                    mVoiceRecorder.setIsUpdetable(false);
                } else if (messageBody.isShown() && talkMessage == mPlayingChat) {
                    mVoiceRecorder.setIsUpdetable(true);
                    mVoiceRecorder.getSeekTimeConstantly(listener);
                }
			}

			// Re-syncs the toggle with the playing state. Each listener checks the message against
			// mPlayingChat, so this rebind neither starts nor stops playback.
			if (talkMessage != mPlayingChat) {
				voiceButton.setChecked(false);
			} else {
				voiceButton.setChecked(true);
			}

			String durationStr;
			if (talkMessage != mPlayingChat) {
				durationStr = TimeHelper.getMSExpressionFromSecs(talkMessage.getDuration());
			} else {
				// Shows the time left in milliseconds. Example: a 30 s duration at 12000 ms played
				// gives 30000 − 12000 = 18000.
				durationStr = TimeHelper.getMSExpressionFromMills((talkMessage.getDuration() * 1000) - talkMessage.getCurrentDuration());
			}
			voiceDuration.setText(durationStr);

		}
	}

	/**
	 * The favourite toggle appears only on the partner's text and link messages. Its checked state
	 * is taken from the model on each bind.
	 */
	private void setFavorite(ViewHolder viewHolder, TalkMessage talkMessage){
		/** Favorite */
		if (!talkMessage.isFromMe() && talkMessage.isTextOrLink()) {
			CheckBox favoriteCheckBox = viewHolder.partnerFavoriteCheckBox;
			favoriteCheckBox.setVisibility(View.VISIBLE);
			if (favoriteCheckBox != null) {
				favoriteCheckBox.setOnTouchListener(getOnTouchListener());
				favoriteCheckBox.setOnClickListener(getOnFavoriteClickListener(talkMessage));
				favoriteCheckBox.setChecked(talkMessage.isFavorite());
			}
		}
	}

	private void setChatTextColor(ViewHolder viewHolder, TalkMessage talkMessage){
		TextView createdAtMe = viewHolder.myCreatedText;
		TextView isReadMe = viewHolder.myIsRead;
		TextView createdAtPartner = viewHolder.partnerCreatedText;
		// A colour string read on every bind. An empty value keeps the layout colours; otherwise
		// Color.parseColor must accept it.
		String textColor = SharedPreferencesHelper.getString(getContext(), "jp.garrator.couples.KEY_SHARED_PREFERENCE_CHAT_TEXT_COLOR");
		if (!textColor.isEmpty()) {
			if (createdAtMe != null) createdAtMe.setTextColor(Color.parseColor(textColor));
			if (isReadMe != null) isReadMe.setTextColor(Color.parseColor(textColor));
			if (createdAtPartner != null) createdAtPartner.setTextColor(Color.parseColor(textColor));
		}
	}

	/**
	 * Draws the heart for a THINKING_OF_YOU message at its size. Any size other than SMALL or
	 * MEDIUM uses the largest drawable.
	 */
	private void setThinkingOfYou(ViewHolder viewHolder, TalkMessage talkMessage){
		if (talkMessage.getKind() == TalkMessage.Kind.THINKING_OF_YOU) {

			View messageLayout;
			ImageView thinkingOfYou;

			if (talkMessage.isFromMe()) {
				messageLayout = viewHolder.myClickableLayout;
				thinkingOfYou = viewHolder.myThinkingOfYou;
			} else {
				messageLayout = viewHolder.partnerClickableLayout;
				thinkingOfYou = viewHolder.partnerThinkingOfYou;
			}

			// Removes a long-press handler left by a text or location bind on this recycled
			// layout.
			messageLayout.setOnLongClickListener(null);

			Drawable image = null;

			switch (talkMessage.getHeartSize()) {
				case SMALL:
					image = getContext().getResources().getDrawable(R.drawable.sticon_chat_heart_1);
					break;
				case MEDIUM:
					image = getContext().getResources().getDrawable(R.drawable.sticon_chat_heart_2);
					break;
				case LARGE:
					image = getContext().getResources().getDrawable(R.drawable.sticon_chat_heart_3);
					break;
				default:
					image = getContext().getResources().getDrawable(R.drawable.sticon_chat_heart_3);
					break;
			}

			thinkingOfYou.setImageDrawable(image);
			thinkingOfYou.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the current theme on each call and applies its bubble drawable.
	 */
	private void setMessageBodyColor(View view) {
		ThemeColorItem item = ThemeColorHelper.getTheme(getContext());
		view.setBackgroundResource(item.getBubbleResId());
	}

	/**
	 * The checked state comes from deleteDates and is applied even outside edit mode. In edit mode
	 * my rows centre the box, and the theme's checked icon is rebuilt into a state list.
	 */
	private void setDeleteCheckbox(ViewHolder viewHolder, TalkMessage chat){
		CheckBox checkBox = viewHolder.deleteCheckBox;

		if(checkBox != null){
			/** Edit Long Press Status */

			if (deleteDates.contains(chat.getDisplayAt())) {
				setChecked(viewHolder, true);
			} else {
				setChecked(viewHolder, false);
			}

			if (mIsEditMode) {
				LinearLayout.LayoutParams params =
						(LinearLayout.LayoutParams) checkBox.getLayoutParams();
				if (chat.isFromMe()){
					params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
				}else{
					params.gravity = Gravity.NO_GRAVITY;
				}
				checkBox.setLayoutParams(params);

				StateListDrawable buttonDrawable = new StateListDrawable();
				ThemeColorItem item = ThemeColorHelper.getTheme(getContext());
				Drawable defaultDrawable = getContext().getResources().getDrawable(R.drawable.icon_chat_edit_checked_non);
				buttonDrawable.addState(new int[]{-android.R.attr.state_checked}, defaultDrawable);
				Drawable checkedDrawable = getContext().getResources().getDrawable(item.getCheckedResId());
				buttonDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
				checkBox.setButtonDrawable(buttonDrawable);
				checkBox.setVisibility(View.VISIBLE);
				// Delete-checkbox clicks pass the edit-mode block in getOnClickListener because
				// its id is exempt.
				checkBox.setOnClickListener(getOnClickListener(chat));
			} else {
				checkBox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Marks the checkbox and all four bubble bodies together, so a selected row is highlighted
	 * whichever bubble is visible.
	 */
	private void setChecked(ViewHolder viewHolder, boolean checked){
		viewHolder.deleteCheckBox.setChecked(checked);
		viewHolder.myMessageBody.setChecked(checked);
		viewHolder.myVoiceBody.setChecked(checked);
		viewHolder.partnerMessageBody.setChecked(checked);
		viewHolder.partnerVoiceBody.setChecked(checked);
	}

	/**
	 * Outside edit mode, an ACTION_UP calls onContentsTouched. Returning false leaves the click
	 * and long-click handling to run.
	 */
	private View.OnTouchListener getOnTouchListener(){
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mIsEditMode) {
					boolean isMove = false;
					if (event.getAction() != MotionEvent.ACTION_DOWN) {
						if (MotionEvent.ACTION_MOVE == event.getAction()) {
							isMove = true;
						}
						if (MotionEvent.ACTION_UP == event.getAction() && !isMove) {
							mContentsTouchListener.onContentsTouched();
						}
					}
				}
				return false;
			}
		};
	}

	/**
	 * One factory serves every clickable view and chooses the action by view id. In edit mode only
	 * the delete checkbox responds.
	 */
	private View.OnClickListener getOnClickListener(final TalkMessage talkMessage){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() != R.id.item_talk_delete_checkbox) {
					if (mIsEditMode) {
						return;
					}
				}

				switch (v.getId()) {
					case R.id.chat_me_clickable_layout:
					case R.id.chat_me_message_layout:
					case R.id.chat_partner_clickable_layout:
					case R.id.chat_partner_message_layout:
						if (talkMessage.getKind() == TalkMessage.Kind.LOCATION) {
							mContentsClickListener.onLocationClick(talkMessage);
						}
						break;
					case R.id.chat_me_url_thumb:
					case R.id.chat_partner_url_thumb:
						mContentsClickListener.onLinkClick(talkMessage);
						break;
					case R.id.chat_me_photo_container:
					case R.id.chat_partner_photo_container:
						switch (talkMessage.getKind()) {
							case IMAGE:
								mContentsClickListener.onImageClick(talkMessage);
								break;
							case VIDEO:
								mContentsClickListener.onVideoClick(talkMessage);
								break;
							default:
								break;
						}
						break;
					case R.id.chat_me_sticker:
					case R.id.chat_partner_sticker:
						// The message text is parsed as the sticker id. The shop opens only for a
						// non-sticon sticker whose pack is known and not purchased.
						Sticker clickedSticker = Sticker.findByIdentity(Integer.parseInt(talkMessage.getText()));
						if (clickedSticker.getKind() != Sticker.Kind.STICONS &&
								clickedSticker.getPack() != null &&
								!clickedSticker.getPack().isPurchased()) {
							BaseStampShopDetailActivity.startStampShopDetailActivity(getContext(), clickedSticker.getPack());
						}
						break;
					case R.id.item_talk_delete_checkbox:
						// Toggles this message's date in the selection and reports the new count.
						// It then redraws so the checks and bubble states update.
						if (deleteDates.contains(talkMessage.getDisplayAt())) {
							deleteDates.remove(talkMessage.getDisplayAt());
						} else {
							deleteDates.add(talkMessage.getDisplayAt());
						}
						mContentsClickListener.onCheckboxClick(deleteDates.size());
						notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		};
	}

	/**
	 * Long-press works only on the text and location bubbles outside edit mode. It always returns
	 * false, so the event is not consumed.
	 */
	private View.OnLongClickListener getOnLongClickListener(final TalkMessage talkMessage){
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mIsEditMode) {
					return false;
				}

				switch (v.getId()) {
					case R.id.chat_me_clickable_layout:
					case R.id.chat_me_message_layout:
					case R.id.chat_partner_clickable_layout:
					case R.id.chat_partner_message_layout:
						// Text-like messages pass their text with false. Location messages pass
						// theirs with true, whether or not it is null.
						if (talkMessage.getKind() != TalkMessage.Kind.LOCATION && talkMessage.getText() != null) {
							mContentsClickListener.onMessageLongClick(talkMessage.getText(), false);
						} else {
							if (talkMessage.getKind() == TalkMessage.Kind.LOCATION) {
								mContentsClickListener.onMessageLongClick(talkMessage.getText(), true);
							}
						}
						break;
					default:

						break;
				}
				return false;
			}
		};
	}

	private View.OnClickListener getOnFavoriteClickListener(final TalkMessage talkMessage){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsEditMode) {
					return;
				}

				// Flips the model's flag before anything else, so the broadcast, the request
				// choice and the save all see the new value.
				talkMessage.setFavorite(!talkMessage.isFavorite());

				Intent intentFavorite = new Intent();
				intentFavorite.setAction("jp.garrator.couples.FAVORITE");
				intentFavorite.addCategory(Intent.CATEGORY_DEFAULT);

				getContext().sendBroadcast(intentFavorite);

				// The server identifies a favourite by the message's display time as a fractional
				// unix time.
				double createdAt = Base.dateToFloatUnixTime(talkMessage.getDisplayAt());
				TalkMessageRequest request = TalkMessageRequest.getInstance(getContext());
				if (talkMessage.isFavorite()) {
					request.createFavorite(createdAt, new RequestListener.SuccessListener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
						}
					}, new RequestListener.FailureListener() {
						@Override
						public void onErrorResponse(CouplesError error) {
						}
					});
				} else {
					request.destroyFavorite(createdAt, new RequestListener.SuccessListener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
						}
					}, new RequestListener.FailureListener() {
						@Override
						public void onErrorResponse(CouplesError error) {
						}
					});
				}
				// Saved locally right away; both request callbacks are empty.
				talkMessage.save();
			}
		};
	}

	/**
	 * Scales the width so the bitmap fits the maximum height, then caps it at the maximum width.
	 * Example: 240×300 limits and a 400×300 bitmap give 240×400/300 = 320, capped to 300.
	 */
	private int getPhotoWidth(Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		int tempWidth = photoMaxHeightSp * bitmapWidth / bitmapHeight;

		return tempWidth < photoMaxWidthSp ? tempWidth : photoMaxWidthSp;
	}

	/**
	 * Does not redraw. If the partner record is now missing, the old partner URL is kept.
	 */
	public void resetIconUrl() {
		Myself myself = Myself.find();
		myIconUrl = myself.getImageUrl();
		User partner = User.findByIdentity(myself.getPartnerId());
		if (partner != null) {
			partnerIconUrl = User.findByIdentity(myself.getPartnerId()).getImageUrl();
		}
	}

	/**
	 * The message text size in sp. It is set by setMessageSize, which the constructor calls.
	 */
	private int mMessageSize;

	/**
	 * Set first in the constructor because setMessageSize and the sticon sizing read it.
	 */
	private Context mContext;
}

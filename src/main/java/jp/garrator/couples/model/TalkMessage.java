package jp.garrator.couples.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.garrator.activeandroid.ActiveAndroid;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener.FailureListener;
import jp.garrator.couples.listener.RequestListener.SuccessListener;
import jp.garrator.couples.model.response.TalkMessageCommentResponseDataList;
import jp.garrator.couples.parser.CommentParser;
import jp.garrator.couples.parser.TalkMessageParser;
import jp.garrator.couples.request.SettingRequest;
import jp.garrator.couples.request.TalkImageRequest;
import jp.garrator.couples.request.TalkMessageRequest;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トークのデータ（テーブル）
 */
@Table(name = "TalkMessages")
public class TalkMessage extends Base {

    // 定数
    /** トークデータ取得の標準の取得数 */
    public static final int DEFAULT_LIMIT = 18;
    /**
     * Page size used only by getAllTalkContents. It passes this same value both to the request and
     * to the between listener's size check, so the check that a page came back full matches what
     * was asked for.
     */
    private static final int LIMIT_FOR_ALL = 20;
    /**
     * Preference key that holds the last import completion time in milliseconds.
     * setLastImportCompletedAt writes it, and getImportStatus compares it with the server's value
     * to decide whether to purge.
     */
    private static final String SP_KEY_TALK_MESSAGE_LAST_IMPORT_COMPLETED_AT = "jp.garrator.couples.SP_KEY_TALK_MESSAGE_LAST_IMPORT_COMPLETED_AT";
    /**
     * Field names inside each serialized missing-block JSON object. saveMissingBlockList writes
     * them and getMissingBlocks reads them, so renaming them makes blocks already stored in
     * preferences unreadable, and getMissingBlocks then stops at the first such entry.
     */
    private static final String KEY_TALK_MISSING_BLOCK_MIN_DISPLAY_AT = "minDisplayAt";
    private static final String KEY_TALK_MISSING_BLOCK_MAX_DISPLAY_AT = "maxDisplayAt";
    
    /**
     * Passed to TalkMessageParser.parseTalkMessages to say which fetch produced the parsed rows.
     * The talk-stream fetches and all send methods pass TALK, the image fetches and photo methods
     * pass IMAGES, and the single get passes FAVORITES.
     */
    public enum MessageUpdatedByFlags {
        TALK,
        FAVORITES,
        IMAGES,
        STREAM
    };

    /** トークデータ種別 */
    public enum Kind {
    	/** none: 未定義 */
    	NONE("none"),
    	/** message: 通常のメッセージ */
    	TEXT("message"),
    	/** location: 位置情報つき */
    	LOCATION("location"),
    	/** sticker: スタンプつき */
    	STICKER("sticker"),
    	/** image: 画像 */
    	IMAGE("image"),
    	/** audio: 音声 */
    	AUDIO("audio"),
    	/** video: ビデオ */
    	VIDEO("movie"),
    	/** Link: リンクあり */
    	LINK("link"),
        /** ThinkingOfYou */
        THINKING_OF_YOU("thinking_of_you");
    	
    	/**
    	 * Server string that getKind matches. VIDEO maps to "movie", so an enum name and its wire
    	 * string are not always the same.
    	 */
    	private String typeString;
    	
    	private Kind(String typeString) {
    		this.typeString = typeString;
    	}
    	
    	/**
    	 * Linear scan over all constants. A null or unknown string matches nothing, because equals
    	 * returns false for null, so the result is NONE and never null. For example, "movie" gives
    	 * VIDEO, while "video" gives NONE.
    	 */
    	public static Kind getKind(String typeString) {
    		for (Kind kind : Kind.values()) {
    			if (kind.typeString.equals(typeString)) {
    				return kind;
    			}
    		}
    		return Kind.NONE;
    	}
    }
    
    /** トークデータ送信状況 */
    public enum State {
    	/** 不明 */
    	UNKNOWN,
    	/** 送信中 */
    	SENDING,
    	/** 送信済 */
    	SENT,
    	/** 送信失敗 */
    	FAILED
    }

    
    /** Kind = thinking_of_you のときのハートのサイズ情報 */
    public enum HeartSize {
        /**
         * Each constant pairs the number used by valueOf(int) with the multiplier returned by
         * getScale. LARGE's scale is 1.0f and the other two are below it.
         */
        SMALL(1, 0.3448276f),
        MEDIUM(2, 0.56426334f),
        LARGE(3, 1.0f);

        private int size;
        private float scale;

        private HeartSize(final int size, final float scale) {
            this.size = size;
            this.scale = scale;
        }

        public int getSize() {
            return this.size;
        }

        public float getScale() {
            return scale;
        }

        /**
         * Overloads the compiler-generated valueOf(String) and looks up by the numeric size
         * instead. It returns null when nothing matches, for example for 0 or 4, so callers must
         * check for null before calling getScale or getSize.
         */
        public static HeartSize valueOf(final int size) {
            for (HeartSize heartSize : HeartSize.values()) {
                if (heartSize.getSize() == size) {
                    return heartSize;
                }
            }
            return null;
        }
    }

    /*
     * トーク取得処理用のスレッドプール
     */
    private static class TalkExecutor {
        /**
         * Number of seconds an idle thread above the core size waits for work before it ends.
         */
        private static final int KEEP_ALIVE = 1;

        /**
         * Both pool sizes follow the processor count. For example, with 4 processors the core size
         * is 5 threads and the maximum is 9.
         */
        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "TalkMessage Executor #" + mCount.getAndIncrement());
            }
        };

        /**
         * Because this queue is capped at 128, ThreadPoolExecutor starts threads beyond the core
         * size only once the queue is full. On 4 processors, 5 threads run, the next 128 tasks
         * wait in the queue, up to 4 more threads start, and any task after that goes to the
         * rejection handler.
         */
        private static final BlockingQueue<Runnable> sPoolWorkQueue =
                new LinkedBlockingQueue<Runnable>(128);

        /**
         * CallerRunsPolicy runs a rejected task on the thread that called executeOnExecutor
         * instead of throwing. A burst of sync responses therefore slows the submitting thread
         * rather than losing a parse.
         */
        private static final RejectedExecutionHandler defaultHandler =
                new ThreadPoolExecutor.CallerRunsPolicy();

        /**
         * An {@link Executor} that can be used to execute tasks in parallel.
         */
        private static final Executor THREAD_POOL_EXECUTOR
                = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, defaultHandler);
    }

    /**
     * One gap in local history, stored as a display-time range still to be fetched. minDisplayAt
     * is the older edge and maxDisplayAt the newer one: saveMissingBlock rejects a block whose min
     * is after its max, and between fetches shrink the max toward the min.
     */
    private static class MissingBlock {
        public Date minDisplayAt;
        public Date maxDisplayAt;
    }

    /**
     * The three independent sync streams. Each constant carries its own preference keys for the
     * block list, the min and the max, so advancing one stream leaves the others untouched. The
     * purge helpers remove the keys of all three streams together.
     */
    public enum Type {
        TALK_MESSAGES(
                "jp.garrator.couples.SP_KEY_TALK_MESSAGE_MISSING_BLOCKS",
                "jp.garrator.couples.SP_KEY_TALK_MESSAGE_MIN_DISPLAY_AT",
                "jp.garrator.couples.SP_KEY_TALK_MESSAGE_MAX_DISPLAY_AT"),
        TALK_MESSAGES_FOR_ALL(
                "jp.garrator.couples.SP_KEY_TALK_MESSAGE_FOR_ALL_MISSING_BLOCKS",
                "jp.garrator.couples.SP_KEY_TALK_MESSAGE_FOR_ALL_MIN_DISPLAY_AT",
                "jp.garrator.couples.SP_KEY_TALK_MESSAGE_FOR_ALL_MAX_DISPLAY_AT"),
        TALK_IMAGES(
                "jp.garrator.couples.SP_KEY_TALK_IMAGE_MISSING_BLOCKS",
                "jp.garrator.couples.SP_KEY_TALK_IMAGE_MIN_DISPLAY_AT",
                "jp.garrator.couples.SP_KEY_TALK_IMAGE_MAX_DISPLAY_AT");

        /**
         * The preference key under which this stream's missing blocks are stored as one JSON array
         * string.
         */
        private String mMissingBlocksKey;
        private String mMinDisplayAtKey;
        private String mMaxDisplayAtKey;

        private Type(final String missingBlocksKey, final String minDisplayAtKey,
                final String maxDisplayAtKey) {
            mMissingBlocksKey = missingBlocksKey;
            mMinDisplayAtKey = minDisplayAtKey;
            mMaxDisplayAtKey = maxDisplayAtKey;
        }

        public String getMissingBlocksKey() {
            return mMissingBlocksKey;
        }

        public String getMinDisplayAtKey() {
            return mMinDisplayAtKey;
        }

        public String getMaxDisplayAtKey() {
            return mMaxDisplayAtKey;
        }

    }
    
    /** 表示日時 */
    @Column(name = "DisplayAt", index = true)
    private Date displayAt;
    /** コンテンツURL */
    @Column(name = "ContentUrl")
    private String contentUrl;

    /** 緯度 */
    @Column(name = "Latitude")
    private double latitude;
    /** 経度 */
    @Column(name = "Longitude")
    private double longitude;

    /** お気に入りフラグ */
    @Column(name = "Favorite")
    private boolean favorite;
    /** 送信状態 */
    @Column(name = "State")
    private State state;
    /** タイプ(kind) */
    @Column(name = "Kind", index = true)
    private Kind kind;
    /** HeartSize */
    @Column(name = "HeartSize")
    private HeartSize heartSize;
    
    /** for media 再生時間 */
    @Column(name = "Duration")
    private int duration;
    
    /**
     * Local file path of media being sent. The video, photo and audio factories fill it, and
     * getVideoUri prefers it over the remote URL depending on the send state.
     */
    @Column(name = "ContentPath")
    private String contentPath;

    /** for media サムネイル URL */
    @Column(name = "ContentThumbnailUrl")
    private String contentThumbnailUrl;

    /**
     * Link to the owning group row. The CASCADE foreign-key action on this column makes the
     * database delete a group's messages when the group row is deleted.
     */
    @Column(name = "TalkMessageGroup", onDelete = Column.ForeignKeyAction.CASCADE)
    private TalkMessageGroup talkMessageGroup;
    
    /**
     * Message body. For STICKER rows it holds the sticker identity as a decimal string, which
     * setStickers parses back with Long.valueOf; for LOCATION rows it holds the address.
     */
    @Column(name = "Text")
    private String text;

    /**
     * Marks rows that belong to the talk stream. Every talk-screen query here requires it to be 1,
     * and purgeTalkMessages clears it rather than deleting rows, which removes them from those
     * queries.
     */
    @Column(name = "IsUpdatedByTalk", index = true)
    private boolean isUpdatedByTalk;

    /**
     * Indexed flag like IsUpdatedByTalk, but none of the queries in this class filter on it. The
     * same holds for the image and stream flags below.
     */
    @Column(name = "IsUpdatedByFavorites", index = true)
    private boolean isUpdatedByFavorites;

    @Column(name = "IsUpdatedByImages", index = true)
    private boolean isUpdatedByImages;

    @Column(name = "IsUpdatedByStreams", index = true)
    private boolean isUpdatedByStreams;

    /** コメントの前回読み込み日時 */
    @Column(name = "LastCommentLoadedAt")
    private Date lastCommentLoadedAt;

    /** メッセージのリンクURL */
    private String linkUrl;

    /** メッセージのリンクのリスト */
    private List<Link> linkList;

    /**
     * Chat-side deletion flag. Every query on this table except findByIdentity and findByDisplayAt
     * excludes rows where it is set, in addition to the IsDeleted column.
     */
    @Column(name = "IsDeletedAtChat")
    private boolean isDeletedAtChat;

    /** メッセージのスタンプオブジェクト */
    private Sticker sticker;

    /** 音声再生中の経過時間*/
    private int currentDuration;

    /** 音声再生のプログレスバー */
    private ProgressBar progressBar;

    /**
     * @func 表示日時を返す
     */
    public Date getDisplayAt() {
        // Display time also serves as this message's lookup key: findByDisplayAt, the
        // TalkMessageLink rows and the comment requests all address the message by it.
        return displayAt;
    }

    /**
     * @func 表示日時を設定する
     */
    public void setDisplayAt(final Date displayAt) {
        // After links are saved, a new value here means later lookups by the new time no longer
        // find the link rows stored under the old time.
        this.displayAt = displayAt;
    }

    /**
     * @func 本文を返す
     */
    public String getText() {
        return text;
    }

    /**
     * @func 本文を設定する
     */
    public void setText(final String text) {
        this.text = text;
    }

    /**
     * @func コンテンツURLを返す
     */
    public String getContentUrl() {
    	return contentUrl;
    }
    
    /**
     * @func コンテンツURLを設定する
     */
    public void setContentUrl(final String contentUrl) {
    	this.contentUrl = contentUrl;
    }

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(final String contentPath) {
        this.contentPath = contentPath;
    }

    public String getContentThumbnailUrl() {
        return contentThumbnailUrl;
    }

    public void setContentThumbnailUrl(String contentThumbnailUrl) {
        this.contentThumbnailUrl = contentThumbnailUrl;
    }

    /**
     * @func 緯度を返す
     */
    public double getLatitude() {
    	return latitude;
    }
    
    /**
     * @func 緯度を設定する
     */
    public void setLatitude(final double latitude) {
    	this.latitude = latitude;
    }
    
    /**
     * @func 経度を返す
     */
    public double getLongitude() {
    	return longitude;
    }
    
    /**
     * @func 経度を設定する
     */
    public void setLongitude(final double longitude) {
    	this.longitude = longitude;
    }
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @func お気に入りフラグを返す
     */
    public boolean isFavorite() {
        return this.favorite;
    }

    /**
     * @func お気に入りフラグを設定する
     */
    public void setFavorite(final boolean favorite) {
        this.favorite = favorite;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * @func タイプを返す
     */
    public Kind getKind() {
    	return kind;
    }
    
    /**
     * @func タイプを設定する
     */
    public void setKind(final Kind kind) {
    	this.kind = kind;
    }

    /** return true when the kind is null, NONE, TEXT or LINK */
    public boolean isTextOrLink() {
        // Null and NONE count as text as well, so setLinks still loads links for rows whose kind
        // was never set or not recognized by getKind.
        return (getKind() == null) || (getKind() == Kind.NONE) || (getKind() == Kind.TEXT)
                || (getKind() == Kind.LINK);
    }

    public HeartSize getHeartSize() {
        return heartSize;
    }

    public void setHeartSize(final HeartSize heartSize) {
        this.heartSize = heartSize;
    }
    
    public boolean isUpdatedByFavorites() {
        return isUpdatedByFavorites;
    }

    public void setUpdatedByFavorites(boolean isUpdatedByFavorites) {
        this.isUpdatedByFavorites = isUpdatedByFavorites;
    }

    public boolean isUpdatedByImages() {
        return isUpdatedByImages;
    }

    public void setUpdatedByImages(final boolean isUpdatedByImages) {
        this.isUpdatedByImages = isUpdatedByImages;
    }

    public boolean isUpdatedByTalk() {
        return isUpdatedByTalk;
    }

    public void setUpdatedByTalk(final boolean isUpdatedByTalk) {
        this.isUpdatedByTalk = isUpdatedByTalk;
    }

    public boolean isUpdatedByStreams() {
        return isUpdatedByStreams;
    }

    public void setUpdatedByStreams(final boolean isUpdatedByStreams)
    {
        this.isUpdatedByStreams = isUpdatedByStreams;
    }

    /**
     * The epoch fallback means any real date compares as after this value, so a message with no
     * load record behaves as never loaded.
     */
    public Date getLastCommentLoadedAt() {
        // 未設定の場合は初期値を0にする
        return (lastCommentLoadedAt != null) ? lastCommentLoadedAt :
                new Date(0);
    }

    public void setLastCommentLoadedAt(final Date lastCommentLoadedAt) {
        this.lastCommentLoadedAt = lastCommentLoadedAt;
    }

    public TalkMessageGroup getTalkMessageGroup() {
        return talkMessageGroup;
    }

    public void setTalkMessageGroup(final TalkMessageGroup talkMessageGroup) {
        this.talkMessageGroup = talkMessageGroup;
    }

    /**
     * this talkMessage is read?
     *
     * @return if is read is true, returns false
     */
    public boolean isUnRead() {
        // The inverse of the read flag inherited from Base. setUnRead(true) stores read as false,
        // and isUnRead reads it back inverted.
        return !(super.isRead());
    }

    /**
     * set if the talkMessage is read.
     *
     * @param unRead unread status(if true, this.read = false)
     */
    public void setUnRead(final boolean unRead) {
        super.setRead(!unRead);
    }

    /**
     * get current duration(on playing)
     * @return currentDuration
     */
    public int getCurrentDuration() {
        return currentDuration;
    }

    /**
     * set current duration
     * @param currentDuration
     */
    public void setCurrentDuration(int currentDuration) {
        this.currentDuration = currentDuration;
    }

    /**
     * get progressBar object (only play audio)
     * @return
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * set progressBar object (only play audio)
     * @param progressBar
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(final String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public List<Link> getLinkList() {
        return linkList;
    }

    public void setLinkList(final List<Link> linkList) {

        this.linkList = linkList;
    }

    public boolean isDeletedAtChat() {
        return isDeletedAtChat;
    }

    public void setIsDeletedAtChat(final boolean isDeletedAtChat) {
        this.isDeletedAtChat = isDeletedAtChat;
    }

    public Link getLink() {
        // Returns the first link, or null when the list is null or empty. The list is filled only
        // by setLinks or newTextTalkMessage.
        return ((linkList == null) || (linkList.size() <= 0)) ? null : linkList.get(0);
    }

    public Sticker getSticker() {
        return sticker;
    }

    public void setSticker(final Sticker sticker) {
        this.sticker = sticker;
    }

    public Uri getUri() {
        // Reads the row from the database by display time and uses that row's content URL, not
        // this object's field. It returns null when no row has this exact time or when the stored
        // URL is empty.
        TalkMessage talkMessage = findByDisplayAt(getDisplayAt());
        return (talkMessage == null || TextUtils.isEmpty(talkMessage.getContentUrl())) ? null :
                Uri.parse(talkMessage.getContentUrl());
    }

    public Uri getVideoUri(final Context context) {
        Uri uri;
        // No local path means there is no local file to play, so the remote URI from getUri is the
        // only source.
        if (TextUtils.isEmpty(this.getContentPath())) {
            // no local file, use the remote URI
            uri = this.getUri();
        } else {
            File file = new File(this.getContentPath());
            // A sent message uses its local copy only while the file still exists. For example:
            // SENT with the file present gives the converted local URI, or the remote URI if the
            // conversion returns null; SENT with the file gone gives the remote URI.
            if (getState() == State.SENT) {
                if (file.exists()) {
                    uri = TemporaryMovie.convertFileToUri(context, file);
                    uri = (uri != null) ? uri : getUri();
                } else {
                    uri = getUri();
                }
            } else {
                // In any state other than SENT the local file is converted without checking that
                // it exists. A null result from TemporaryMovie falls back to getUri.
                uri = TemporaryMovie.convertFileToUri(context, file);
                // fall back to the remote URI when no local URI is available
                uri = (uri != null) ? uri : getUri();
            }
        }
        return uri;
    }

    /**
     * The identity is the current wall-clock time in milliseconds. Two messages created in the
     * same millisecond get the same identity, and findByIdentity, which uses executeSingle, then
     * returns only one of them.
     */
    private static long createIdentity() {
        return System.currentTimeMillis();
    }

    /**
     * Builds a message that is not yet saved: marked SENDING, sent by this side, unread and in the
     * talk stream. Every factory below sets its kind-specific fields and then calls save itself.
     */
    public static TalkMessage createSendingMessage() {
        TalkMessage talkMessage = new TalkMessage();
        talkMessage.setDisplayAt(new Date());
        talkMessage.setIdentity(createIdentity());
        talkMessage.setState(State.SENDING);
        talkMessage.setUpdatedByTalk(true);
        talkMessage.setFromMe(true);
        talkMessage.setRead(false);
        return talkMessage;
    }

    /**
     * With a link, the row is saved twice: first as TEXT, then as LINK with the link kept in
     * memory. The TalkMessageLink row ties the link to this message by display time, which is how
     * setLinks and findAllLinks find it later. With a null link the result is a plain TEXT row.
     */
    public static TalkMessage newTextTalkMessage(final String messageText, final Link link) {
        TalkMessage talkMessage = TalkMessage.createSendingMessage();
        talkMessage.setText(messageText);
        talkMessage.setKind(Kind.TEXT);
        talkMessage.save();
        if (link != null) {
            List<Link> linkList = new ArrayList<>();
            linkList.add(link);
            talkMessage.setLinkUrl(link.getUrl());
            talkMessage.setLinkList(linkList);
            talkMessage.setKind(Kind.LINK);
            talkMessage.save();
            TalkMessageLink talkMessageLink = new TalkMessageLink();
            talkMessageLink.setTalkMessageDisplayAt(talkMessage.getDisplayAt());
            talkMessageLink.setLinkIdentity(link.getIdentity());
            talkMessageLink.save();
        }
        return talkMessage;
    }

    /**
     * Only the file path is stored, not a remote URL. getVideoUri resolves it later, based on the
     * send state.
     */
    public static TalkMessage newMovieTalkMessage(final File movieFile) {
        TalkMessage talkMessage = TalkMessage.createSendingMessage();
        talkMessage.setKind(Kind.VIDEO);
        talkMessage.setContentPath(movieFile.getPath());
        talkMessage.save();
        return talkMessage;
    }

    public static TalkMessage newPhotoTalkMessage(final String imageLocalUri) {
        TalkMessage talkMessage = TalkMessage.createSendingMessage();
        talkMessage.setContentPath(imageLocalUri);
        talkMessage.setKind(Kind.IMAGE);
        talkMessage.save();
        return talkMessage;
    }

    /**
     * The sticker's sent flag and last-send time are saved before the message. The message text is
     * the sticker's identity as a decimal string, which setStickers parses back into a map key.
     */
    public static TalkMessage newStickerTalkMessage(final Sticker sticker) {
        sticker.setSent(true);
        sticker.setLastSendAt(new Date());
        sticker.save();
        TalkMessage talkMessage = TalkMessage.createSendingMessage();
        talkMessage.setText(String.valueOf(sticker.getIdentity()));
        talkMessage.setKind(Kind.STICKER);
        talkMessage.save();
        return talkMessage;
    }

    /**
     * The location must be non-null, because its coordinates are read directly. The address is
     * stored as the message text so findByKeyword does not match it unless the kind is TEXT or
     * LINK.
     */
    public static TalkMessage newLocationTalkMessage(final String address,
                                                     final Location location) {
        TalkMessage talkMessage = TalkMessage.createSendingMessage();
        talkMessage.setText(address);
        talkMessage.setLatitude(location.getLatitude());
        talkMessage.setLongitude(location.getLongitude());
        talkMessage.setKind(Kind.LOCATION);
        talkMessage.save();
        return talkMessage;
    }

    /**
     * Stores the audio file path and the given duration unchanged, and marks the row AUDIO.
     */
    public static TalkMessage newAudioTalkMessage(final File audioFile, int duration) {
        TalkMessage talkMessage = TalkMessage.createSendingMessage();
        talkMessage.setContentPath(audioFile.getPath());
        talkMessage.setDuration(duration);
        talkMessage.setKind(Kind.AUDIO);
        talkMessage.save();
        return talkMessage;
    }

    public static TalkMessage newThinkingOfYouTalkMessage(final HeartSize heartSize) {
        TalkMessage talkMessage = TalkMessage.createSendingMessage();
        talkMessage.setKind(Kind.THINKING_OF_YOU);
        talkMessage.setHeartSize(heartSize);
        talkMessage.save();
        return talkMessage;
    }

	/**
	 * executeSingle returns a single row. If several rows share an identity, only one of them
	 * comes back; if none matches, the result is null.
	 */
	public static TalkMessage findByIdentity(long identity) {
		return new Select().from(TalkMessage.class).where("Identity = ?", identity).executeSingle();
	}

	/**
	 * Compares the DisplayAt column against the date's millisecond value. A null date throws from
	 * getTime, and so does getUri on a message whose displayAt was never set.
	 */
	public static TalkMessage findByDisplayAt(final Date displayAt) {
		return new Select().from(TalkMessage.class).where("DisplayAt = ?", displayAt.getTime()).executeSingle();
	}

    /**
     * Returns all visible rows newest first, whatever their IsUpdatedByTalk flag.
     * purgeTalkMessages uses this set of rows.
     */
    public static List<TalkMessage> findAll() {
        return new Select().from(TalkMessage.class)
                .where("IsDeleted = ?", 0).and("IsDeletedAtChat = ?", 0).orderBy("DisplayAt DESC").execute();
    }

    public static List<TalkMessage> findByMedia() {
        // Returns every visible image and video row of the talk stream, oldest first, with no
        // limit. Links and stickers are not loaded.
        return new Select().from(TalkMessage.class).where("IsUpdatedByTalk = ? AND (Kind = ? OR Kind = ?) AND IsDeleted = ?",
                1, Kind.IMAGE, Kind.VIDEO, 0)
                .and("IsDeletedAtChat = ?", 0)
                .orderBy("DisplayAt ASC")
                .execute();
    }

    /**
     * 画像、動画の最新のトークを取得する
     * @return トークリスト
     */
    public static List<TalkMessage> findLatestValidMedia() {
        // Same filter as findByMedia, but newest first and capped at DEFAULT_LIMIT (18) rows.
        return new Select().from(TalkMessage.class).where("IsUpdatedByTalk = ? AND (Kind = ? OR Kind = ?) AND IsDeleted = ?",
                1, Kind.IMAGE, Kind.VIDEO, 0)
                .and("IsDeletedAtChat = ?", 0)
                .orderBy("DisplayAt DESC")
                .limit(DEFAULT_LIMIT)
                .execute();
    }

    public static List<TalkMessage> findLatestTalkMessages() {
        // Takes the newest DEFAULT_LIMIT rows by sorting in descending order, then hands them to
        // TalkHelper.sortASC so the page comes back reordered.
        List<TalkMessage> talkMessages = new Select().from(TalkMessage.class)
                                                                .where("IsUpdatedByTalk = ?", 1)
                                                                .and("IsDeleted = ?", 0)
                                                                .and("IsDeletedAtChat = ?", 0)
                                                                .orderBy("DisplayAt DESC")
                                                                .limit(DEFAULT_LIMIT).execute();

        List<TalkMessage> list = setLinks(talkMessages);

        // setStickers runs on the query result, but setLinks returns a list of the same objects,
        // so the stickers also show up in the returned list.
        setStickers(talkMessages);
        TalkHelper.sortASC(list);
        return list;
    }

    /**
     * Builds one IN clause with a placeholder per message. For example, three messages give
     * "Identity IN (?, ?, ?)", with the three texts as arguments. The map is keyed by sticker
     * identity, so messages that share a sticker share one entry. Deleted stickers are left out,
     * so their messages later get null.
     */
    public static Map<Long, Sticker> findStickers(final List<TalkMessage> talkMessages) {
        StringBuilder sb = new StringBuilder();
        sb.append("Identity IN (");
        int count = talkMessages.size();
        Object[] args = new Object[count];
        for (int i = 0; i < count; i++) {
            TalkMessage talkMessage = talkMessages.get(i);
            sb.append("?");
            // A null text becomes the string "null", which matches no numeric identity.
            args[i] = String.valueOf(talkMessage.getText());
            if (i < (count - 1)) {
                sb.append(", ");
            }
        }
        // An empty input list would produce "Identity IN ()". setStickers avoids this by calling
        // here only when at least one sticker message exists.
        sb.append(")");

        List<Sticker> stickers = new Select().from(Sticker.class).where
                (sb.toString(), args).and("IsDeleted = ?", 0).execute();
        Map<Long, Sticker> results = new HashMap<>();
        for (Sticker sticker : stickers) {
            results.put(sticker.getIdentity(), sticker);
        }
        return results;
    }

    /**
     * Returns a new list with the same objects in the same order. It runs one link query for each
     * text-like message and leaves other kinds untouched.
     */
    public static List<TalkMessage> setLinks(final List<TalkMessage> talkMessages) {
        List<TalkMessage> list = new ArrayList<>();
        for (TalkMessage talkMessage : talkMessages) {
            if (!talkMessage.isTextOrLink()) {
                list.add(talkMessage);
                continue;
            }

            List<Link> linkList = TalkMessageLink.findLinkByTalkMessageDisplayAt(talkMessage.getDisplayAt());
            talkMessage.setLinkList(linkList);
            list.add(talkMessage);
        }
        return list;
    }

    /**
     * Collects the sticker messages, fetches all their stickers in one query, then gives each
     * message its sticker by parsing its text with Long.valueOf. Non-numeric text throws
     * NumberFormatException, and a sticker that was not found leaves null.
     */
    public static void setStickers(final List<TalkMessage> talkMessages) {
        List<TalkMessage> stickerTalkMessages = new ArrayList<>();
        for (TalkMessage talkMessage : talkMessages) {
            if (talkMessage.getKind() == Kind.STICKER) {
                stickerTalkMessages.add(talkMessage);
            }
        }

        if (!stickerTalkMessages.isEmpty()) {
            Map<Long, Sticker> stickers = TalkMessage.findStickers
                    (stickerTalkMessages);
            for (TalkMessage talkMessage : stickerTalkMessages) {
                talkMessage.setSticker(stickers.get(Long.valueOf(talkMessage.getText())));
            }
        }
    }

    /**
     * 新しいトークデータを取得する
     * ローカルデータを読み込むだけなので、APIへのアクセスは発生しない
     * @param talkMessage boundary talkMessage
     * @param contains contains boundary
     * @return talk contents
     */
    public static List<TalkMessage> findTalkMessagesUntil(final TalkMessage talkMessage, boolean contains) {
        // The boundary message is added only when contains is true, and it comes first without
        // being re-read from the database. The query returns strictly newer rows, oldest first,
        // capped at DEFAULT_LIMIT, so the result holds up to 19 items.
        List<TalkMessage> talkMessages = new ArrayList<>();
        if (contains) {
            talkMessages.add(talkMessage);
        }
        talkMessages.addAll(new Select().from(TalkMessage.class)
                .where("DisplayAt > ?", talkMessage.getDisplayAt().getTime())
                .and("IsUpdatedByTalk = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("IsDeletedAtChat = ?", 0)
                .orderBy("DisplayAt ASC")
                .limit(DEFAULT_LIMIT).execute());
        setStickers(talkMessages);
        return setLinks(talkMessages);
    }

    /**
     * 古いトークデータを取得する
     * ローカルデータを読み込むだけなので、APIへのアクセスは発生しない
     * @param talkMessage boundary talkMessage
     * @return talk contents
     */
    public static List<TalkMessage> findTalkMessagesSince(final TalkMessage talkMessage) {
        // Strictly older rows, newest first, so the page holds the DEFAULT_LIMIT messages closest
        // to the boundary. The boundary itself is never included.
        List<TalkMessage> talkMessages = new Select().from(TalkMessage.class)
                .where("DisplayAt < ?", talkMessage.getDisplayAt().getTime())
                .and("IsUpdatedByTalk = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("IsDeletedAtChat = ?", 0)
                .orderBy("DisplayAt DESC")
                .limit(DEFAULT_LIMIT).execute();
        setStickers(talkMessages);
        return setLinks(talkMessages);
     }

    /**
     * 指定の日時のトークデータを取得する
     * ローカルデータを読み込むだけなので、APIへのアクセスは発生しない
     * @param date date
     * @return talk contents
     */
    public static List<TalkMessage> findTalkMessagesAt(final Date date) {
        // Moves hour, minute and second to the start of that day using Date's deprecated setters,
        // which work in the default time zone.
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        // Returns the first DEFAULT_LIMIT messages from that day's start onward, oldest first.
        // Messages from later days are included if that day has fewer than 18.
        List<TalkMessage> talkMessages = new Select().from(TalkMessage.class)
                .where("DisplayAt >= ?", date.getTime())
                .and("IsUpdatedByTalk = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("IsDeletedAtChat = ?", 0)
                .orderBy("DisplayAt ASC")
                .limit(DEFAULT_LIMIT).execute();
        setStickers(talkMessages);
        return setLinks(talkMessages);
    }

    /**
     * 指定の日時のトークデータが存在するかを確認する
     * @param date date
     * @return true: exist, false: doesn't exist
     */
    public static boolean hasTalkMessagesAt(final Date date) {
        // Works on a clone so the caller's date stays as it was.
        Date fromDate = (Date)date.clone();
        fromDate.setHours(0);
        fromDate.setMinutes(0);
        fromDate.setSeconds(0);
        Calendar calendar  = Calendar.getInstance();
        // Calendar.add rolls over month and year ends; for example, January 31 plus one day is
        // February 1. The query covers the half-open range from that day's start to the next day's
        // start.
        calendar.setTime(fromDate);
        calendar.add(Calendar.DATE, 1);
        List<TalkMessage> talkMessages = new Select().from(TalkMessage.class)
                .where("DisplayAt >= ?", fromDate.getTime())
                .and("DisplayAt < ?", calendar.getTimeInMillis())
                .and("IsUpdatedByTalk = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("IsDeletedAtChat = ?", 0)
                .orderBy("DisplayAt ASC")
                .limit(DEFAULT_LIMIT).execute();
        // Only whether any row exists matters; the limit only caps how many rows are loaded.
        return (talkMessages.size() > 0);
    }

    public static List<TalkMessage> findByKeyword(final String keyword) {
        // Wraps the keyword for SQL LIKE, so any % or _ inside the keyword also act as wildcards.
        // The search covers TEXT and LINK rows only, newest first, with no limit and no
        // IsUpdatedByTalk filter.
        String searchString = "%" + keyword + "%";
        return new Select().from(TalkMessage.class)
                .where("(Kind = ? OR Kind = ?) ",
                        Kind.TEXT, Kind.LINK)
                .and("IsDeleted = ?", 0)
                .and("IsDeletedAtChat = ?", 0)
                .and("Text LIKE ?", searchString)
                .orderBy("DisplayAt DESC").execute();
    }

    /**
     * A double stored under a fixed key shared by all streams. The photo fetches write it only
     * when the response value is non-zero.
     */
    public static void setRespondedAt(final Context context, final double respondedAt) {

        SharedPreferencesHelper.save(context, "KEY_SHARED_PREFERENCE_RESPONDED_AT", respondedAt);
    }

    public static double getRespondedAt(final Context context) {
        return SharedPreferencesHelper.getDouble(context, "KEY_SHARED_PREFERENCE_RESPONDED_AT");
    }

    /**
     * Returns a Date even when the stored value is 0, which gives the epoch. The latest listener
     * treats a time above 0 as a stored boundary.
     */
    public static Date getMinDisplayAt(final Context context, final Type type) {

        return new Date(SharedPreferencesHelper.getLong(context, type.getMinDisplayAtKey()));
    }

    public static Date getMaxDisplayAt(final Context context, final Type type) {

        // A stored 0 counts as unset and gives null. The latest listener uses this null to set the
        // max once, and getAdditionalTalkMessages passes the value through as it is.
        final long value = SharedPreferencesHelper.getLong(context, type.getMaxDisplayAtKey());
        return (value == 0L) ? null : new Date(value);
    }

    /**
     * 最後にインポート完了したときの最終更新日時
     * @param context context
     * @return LastImportCompletedAt
     */
    public static Date getLastImportCompletedAt(final Context context) {

        // Turns the stored milliseconds into a Date without a zero check. A stored 0 becomes the
        // epoch, which any real completion time is after.
        final long value = SharedPreferencesHelper.getLong(context,
                SP_KEY_TALK_MESSAGE_LAST_IMPORT_COMPLETED_AT);
        return new Date(value);
    }

    public static void setMinDisplayAt(final Context context,final Type type, final Date value) {

        // value must be non-null, because its millisecond value is written directly.
        SharedPreferencesHelper.save(context, type.getMinDisplayAtKey(), value.getTime());
    }

    /**
     * Used only by purgeTalkMessages. It removes the min key of every Type, not only one stream's.
     */
    private static void purgeMinDisplayAt(final Context context) {

        SharedPreferencesHelper.remove(context, Type.TALK_MESSAGES.getMinDisplayAtKey());
        SharedPreferencesHelper.remove(context, Type.TALK_MESSAGES_FOR_ALL.getMinDisplayAtKey());
        SharedPreferencesHelper.remove(context, Type.TALK_IMAGES.getMinDisplayAtKey());
    }

    public static void setMaxDisplayAt(final Context context, final Type type, final Date value) {

        SharedPreferencesHelper.save(context, type.getMaxDisplayAtKey(), value.getTime());
    }

    private static void purgeMaxDisplayAt(final Context context) {

        SharedPreferencesHelper.remove(context, Type.TALK_MESSAGES.getMaxDisplayAtKey());
        SharedPreferencesHelper.remove(context, Type.TALK_MESSAGES_FOR_ALL.getMaxDisplayAtKey());
        SharedPreferencesHelper.remove(context, Type.TALK_IMAGES.getMaxDisplayAtKey());
    }

    /**
     * 最後にインポート完了したときの最終更新日時をセット
     * @param context context
     * @param lastCommentLoadedAt value
     */
    public static void setLastImportCompletedAt(final Context context, final Date lastCommentLoadedAt) {

        // Stores the completion time in milliseconds under the single import key. The value must
        // be non-null.
        SharedPreferencesHelper.save(context,
                SP_KEY_TALK_MESSAGE_LAST_IMPORT_COMPLETED_AT, lastCommentLoadedAt.getTime());
    }

    /**
     * A stored string that does not parse as a JSON array reads as an empty array, so a damaged
     * preference looks like having no gaps.
     */
    public static JSONArray deserializeMissingBlocks(final Context context, final Type type) {

        final String missingBlocks = SharedPreferencesHelper.getString
                (context, type.getMissingBlocksKey());
        final JSONArray array;
        try {
            array = new JSONArray(missingBlocks);
        } catch (JSONException e) {
            return new JSONArray();
        }
        return array;
    }

    /**
     * Turns each array object back into a block of two Dates.
     */
    public static List<MissingBlock> getMissingBlocks(final Context context, final Type type) {

        final JSONArray array = deserializeMissingBlocks(context, type);
        final int length = array.length();
        final List<MissingBlock> missingBlocks = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            try {
                final JSONObject object = array.getJSONObject(i);
                final MissingBlock missingBlock = new MissingBlock();
                missingBlock.minDisplayAt =
                        new Date(object.getLong(KEY_TALK_MISSING_BLOCK_MIN_DISPLAY_AT));
                missingBlock.maxDisplayAt =
                        new Date(object.getLong(KEY_TALK_MISSING_BLOCK_MAX_DISPLAY_AT));
                missingBlocks.add(missingBlock);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return missingBlocks;
    }

    /**
     * Synchronized on the class, so the read-add-write of the stored list cannot interleave with
     * removeMissingBlock when several background parses run at once. Duplicate ranges are not
     * merged or rejected.
     */
    public static synchronized void saveMissingBlock(final Context context, final Type type,
            final Date minDisplayAt, final Date maxDisplayAt) {

        // Inverted ranges are dropped; for example, min 5000 with max 3000 saves nothing. Equal
        // edges are still stored.
        if (minDisplayAt.after(maxDisplayAt)) {
            return;
        }

        final List<MissingBlock> missingBlocks = getMissingBlocks(context, type);
        final MissingBlock missingBlock = new MissingBlock();
        missingBlock.minDisplayAt = minDisplayAt;
        missingBlock.maxDisplayAt = maxDisplayAt;
        missingBlocks.add(missingBlock);

        saveMissingBlockList(context, type, missingBlocks);
    }

    /**
     * Serializes the whole list and replaces the stored string, so the list passed in becomes the
     * complete stored set for that Type. Each block needs both dates set.
     */
    public static void saveMissingBlockList(final Context context, final Type type,
            final List<MissingBlock> missingBlocks) {

        final JSONArray array = new JSONArray();
        try {
            for (MissingBlock missingBlock : missingBlocks) {
                final JSONObject object = new JSONObject();
                object.put(KEY_TALK_MISSING_BLOCK_MIN_DISPLAY_AT,
                        missingBlock.minDisplayAt.getTime());
                object.put(KEY_TALK_MISSING_BLOCK_MAX_DISPLAY_AT,
                        missingBlock.maxDisplayAt.getTime());
                array.put(object);
            }

            SharedPreferencesHelper.save(context, type.getMissingBlocksKey(), array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with saveMissingBlock for the same reason. A stored block matches when both
     * edges have the same milliseconds as the given block.
     */
    public static synchronized void removeMissingBlock(final Context context, final Type type,
            final MissingBlock missingBlock) {

        final List<MissingBlock> missingBlockList = getMissingBlocks(context, type);

        MissingBlock removeBlock = null;

        // The loop keeps the last matching entry. MissingBlock does not override equals, so remove
        // takes out exactly that instance, which means one copy per call even if duplicates exist.
        for (final MissingBlock storedBlock : missingBlockList) {
            if ((missingBlock.minDisplayAt.getTime() == storedBlock.minDisplayAt.getTime())
                    && (missingBlock.maxDisplayAt.getTime() == storedBlock.maxDisplayAt.getTime())) {
                removeBlock = storedBlock;
            }
        }

        // With no match, removeBlock is null and remove changes nothing, but the list is still
        // written back.
        missingBlockList.remove(removeBlock);

        saveMissingBlockList(context, type, missingBlockList);
    }

    /**
     * Used only by purgeTalkMessages. It drops the stored gap lists of all three Types.
     */
    private static void purgeMissingBlocks(final Context context) {

        SharedPreferencesHelper.remove(context, Type.TALK_MESSAGES.getMissingBlocksKey());
        SharedPreferencesHelper.remove(context, Type.TALK_MESSAGES_FOR_ALL.getMissingBlocksKey());
        SharedPreferencesHelper.remove(context, Type.TALK_IMAGES.getMissingBlocksKey());
    }


    /**
     * Wraps the latest-fetch result so that gap filling starts after it. The latest listener calls
     * this from onPostExecute, after its background step has saved any new block, so the gap found
     * by this fetch is already in the list read here. Each stored block starts its own request
     * chain, and betweenSuccess is called once for each page that comes back.
     */
    public static SuccessListener<List<TalkMessage>> getTalkContentsSuccessListener(
            final Context context,
            final int limit,
            final Type type,
            final SuccessListener<List<TalkMessage>> latestSuccess,
            final SuccessListener<List<TalkMessage>> betweenSuccess,
            final FailureListener latestFailure,
            final FailureListener betweenFailure) {

        return new SuccessListener<List<TalkMessage>>() {

            @Override
            public void onResponse(final List<TalkMessage> response) {

                // The caller gets the latest page before any between request is issued.
                latestSuccess.onResponse(response);

                final List<MissingBlock> missingBlocks = getMissingBlocks(context, type);

                for (final MissingBlock missingBlock : missingBlocks) {

                    getBetweenTalkContents(
                            context,
                            limit,
                            type,
                            missingBlock,
                            betweenSuccess,
                            betweenFailure);
                }
            }
        };
    }

    /**
     * Parses the response on TalkExecutor and updates this Type's preferences there. It then
     * delivers the list on the main thread in onPostExecute. Both talk Types parse with the TALK
     * flag and TALK_IMAGES with IMAGES.
     */
    public static SuccessListener<JSONObject> getLatestTalkContentsSuccessListener(final Context context,
                                                                                   final Type type,
                                                                                   final SuccessListener<List<TalkMessage>>
                                                                                           successListener,
                                                                                   final FailureListener
                                                                                           failureListener) {

        return new SuccessListener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<TalkMessage>>() {

                    @Override
                    protected List<TalkMessage> doInBackground(Void... params) {
                        List<TalkMessage> talkMessages = null;
                        try {
                            switch (type) {
                                case TALK_MESSAGES:
                                case TALK_MESSAGES_FOR_ALL:
                                    talkMessages = TalkMessageParser.parseTalkMessages(response,
                                            MessageUpdatedByFlags.TALK);
                                    break;
                                case TALK_IMAGES:
                                    talkMessages = TalkMessageParser.parseTalkMessages(response,
                                            MessageUpdatedByFlags.IMAGES);
                                    break;
                            }

                            // An empty page leaves the min, the max and the gap list unchanged.
                            if (!talkMessages.isEmpty()) {

                                // The code treats the last element as the oldest message of the
                                // page, and it becomes the newer edge of any gap recorded below.
                                final Date oldestDisplayAt =
                                        talkMessages.get(talkMessages.size() - 1).getDisplayAt();

                                final Date minDisplayAt = getMinDisplayAt(context, type);
                                final Date maxDisplayAt = getMaxDisplayAt(context, type);
                                // The max is set only by the first non-empty fetch. After that it
                                // moves only through additional fetches.
                                if (maxDisplayAt == null) {
                                    setMaxDisplayAt(context, type, oldestDisplayAt);
                                }

                                // Gap detection: if some message in the page has exactly the
                                // stored min time, the page reaches messages already known and
                                // there is no gap. For example, with stored min 1000: a page of
                                // 5000, 4000, 3000 records the block [1000, 3000], while a page of
                                // 5000, 3000, 1000 records nothing.
                                boolean isMissingMessage = true;

                                for (TalkMessage talkMessage : talkMessages) {
                                    if (minDisplayAt.getTime() == talkMessage.getDisplayAt().getTime()) {
                                        isMissingMessage = false;
                                        break;
                                    }
                                }

                                if (isMissingMessage) {
                                    // TALK_MESSAGES_FOR_ALL records a block even when the stored
                                    // min is the epoch, so its first sync requests everything from
                                    // the epoch up to the oldest message fetched. TALK_MESSAGES
                                    // needs a min stored earlier, and TALK_IMAGES never records
                                    // gaps here.
                                    if (type == Type.TALK_MESSAGES_FOR_ALL) {
                                        // 欠番を保存する
                                        saveMissingBlock(context, type, minDisplayAt, oldestDisplayAt);
                                    } else if (type == Type.TALK_MESSAGES) {
                                        if (minDisplayAt.getTime() > 0L) {
                                            // 欠番を保存する
                                            saveMissingBlock(context, type, minDisplayAt, oldestDisplayAt);
                                        }
                                    }
                                }

                                // 先頭のトークの表示日時を次回取得の基準にする
                                final Date latestMinDisplayAt = talkMessages.get(0).getDisplayAt();
                                // The time of element 0 becomes the next boundary sent by
                                // getLatestTalkContents.
                                setMinDisplayAt(context, type, latestMinDisplayAt);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Whatever the parse produced is delivered. If the parser throws, this is
                        // still null, and if a later step throws, it is the parsed list.
                        return talkMessages;
                    }

                    @Override
                    protected void onPostExecute(List<TalkMessage> talkMessages) {
                        super.onPostExecute(talkMessages);
                        successListener.onResponse(talkMessages);
                    }
                }.executeOnExecutor(TalkExecutor.THREAD_POOL_EXECUTOR);
            }
        };
    }


    /**
     * Parses one page of a gap request on TalkExecutor, shrinks or drops the gap, and delivers the
     * page on the main thread.
     */
    public static SuccessListener<JSONObject> getBetweenTalkContentsSuccessListener(
            final Context context,
            final int limit,
            final Type type,
            final MissingBlock missingBlock,
            final SuccessListener<List<TalkMessage>> successListener,
            final FailureListener failureListener) {

        return new SuccessListener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<TalkMessage>>() {

                    @Override
                    protected List<TalkMessage> doInBackground(Void... params) {
                        List<TalkMessage> talkMessages = null;
                        try {
                            switch (type) {
                                case TALK_MESSAGES:
                                case TALK_MESSAGES_FOR_ALL:
                                    talkMessages = TalkMessageParser.parseTalkMessages(response,
                                            MessageUpdatedByFlags.TALK);
                                    break;
                                case TALK_IMAGES:
                                    talkMessages = TalkMessageParser.parseTalkMessages(response,
                                            MessageUpdatedByFlags.IMAGES);
                                    break;
                            }

                            // The block is removed before the page is inspected, so an empty page
                            // or a short page ends that gap for good. Below, a narrower block is
                            // saved back only when more messages may remain.
                            removeMissingBlock(context, type, missingBlock);

                            if (!talkMessages.isEmpty()) {
                                final Date oldestDisplayAt =
                                        talkMessages.get(talkMessages.size() - 1).getDisplayAt();

                                // Stops when the oldest message in the page equals the block's
                                // older edge, because the gap has been reached from both sides.
                                if (missingBlock.minDisplayAt.getTime() != oldestDisplayAt
                                        .getTime()) {
                                    // Only a full page suggests that more messages remain. For
                                    // example, with block [1000, 9000] and limit 18: a page of 18
                                    // ending at 6000 saves [1000, 6000] and requests it, while a
                                    // page of 10 leaves the gap closed.
                                    if (talkMessages.size() == limit) {
                                        // さらに遡れる

                                        if (missingBlock.minDisplayAt.getTime() != 0L) {
                                            // minDisplayAtが初回の場合は何もしない
                                            saveMissingBlock(context, type, missingBlock.minDisplayAt,
                                                    oldestDisplayAt);
                                        }

                                        // The narrowed range is requested again with the same
                                        // listeners. The request is issued from doInBackground, so
                                        // the chain continues without waiting for this page's
                                        // onPostExecute. When the older edge is 0 the narrowed
                                        // block is not saved but is still requested, so that chain
                                        // exists only in memory.
                                        final MissingBlock newMissingBlock = new MissingBlock();
                                        newMissingBlock.minDisplayAt = missingBlock.minDisplayAt;
                                        newMissingBlock.maxDisplayAt = oldestDisplayAt;

                                        getBetweenTalkContents(context, limit, type, newMissingBlock,
                                                successListener, failureListener);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return talkMessages;
                    }

                    @Override
                    protected void onPostExecute(List<TalkMessage> talkMessages) {
                        super.onPostExecute(talkMessages);
                        successListener.onResponse(talkMessages);
                    }
                }.executeOnExecutor(TalkExecutor.THREAD_POOL_EXECUTOR);
            }
        };
    }


    /**
     * Unlike the latest and between listeners, this one parses on the thread that delivers the
     * response and uses no AsyncTask.
     */
    public static SuccessListener<JSONObject> getAdditionalTalkContentsSuccessListener(final Context context,
            final Type type,
            final SuccessListener<List<TalkMessage>> successListener,
            final FailureListener failureListener) {

        return new SuccessListener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {

                try {
                    List<TalkMessage> talkMessages = null;
                    switch (type) {
                        case TALK_MESSAGES:
                        case TALK_MESSAGES_FOR_ALL:
                            talkMessages = TalkMessageParser.parseTalkMessages(response,
                                    MessageUpdatedByFlags.TALK);
                            break;
                        case TALK_IMAGES:
                            talkMessages = TalkMessageParser.parseTalkMessages(response,
                                    MessageUpdatedByFlags.IMAGES);
                            break;
                    }
                    // The last element's time becomes the new max, so the next additional fetch
                    // continues from there. An empty page leaves the max where it was.
                    if (!talkMessages.isEmpty()) {
                        setMaxDisplayAt(context, type, talkMessages.get(talkMessages.size() - 1).getDisplayAt());
                    }

                    successListener.onResponse(talkMessages);
                } catch (JSONException e) {
                    // On a parse error neither the caller's success listener nor its failure
                    // listener is called.
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Fetches messages around the given display time and parses them with the FAVORITES flag on
     * the response thread. A parse error reaches neither listener.
     */
    public static void get(final Context context, final double potentialDisplayAt,
            final SuccessListener<List<TalkMessage>> successListener,
            final FailureListener failureListener) {

        TalkMessageRequest.getInstance(context).get(potentialDisplayAt,
             new SuccessListener<JSONObject>() {

                 @Override
                 public void onResponse(final JSONObject response) {

                     try {
                         final List<TalkMessage> talkMessages =
                                 TalkMessageParser.parseTalkMessages(response, MessageUpdatedByFlags.FAVORITES);
                         successListener.onResponse(talkMessages);
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
                 }
             },
             new FailureListener() {

                 @Override
                 public void onErrorResponse(final CouplesError error) {

                     failureListener.onErrorResponse(error);
                 }
             });
    }

    /**
     * Runs a full TALK_MESSAGES_FOR_ALL sync with listeners that do nothing. The results are
     * thrown away, so its only effects are the preference updates and whatever the parser does
     * with each page.
     */
    public static void getAllTalkContents(final Context context) {

        final SuccessListener<List<TalkMessage>> success = new SuccessListener<List<TalkMessage>>() {
            @Override
            public void onResponse(final List<TalkMessage> response) {
                // nop
            }
        };
        final FailureListener failure = new FailureListener() {
            @Override
            public void onErrorResponse(final CouplesError error) {
                // nop
            }
        };

        // getEar is false here, and LIMIT_FOR_ALL is passed both to the request and to the
        // listener that checks page sizes.
        getLatestTalkContents(
                context,
                false,
                LIMIT_FOR_ALL,
                Type.TALK_MESSAGES_FOR_ALL,
                getTalkContentsSuccessListener(
                        context,
                        LIMIT_FOR_ALL,
                        Type.TALK_MESSAGES_FOR_ALL,
                        success,
                        success,
                        failure,
                        failure),
                failure);
    }

    /**
     * Public entry point for a stream: a latest fetch with DEFAULT_LIMIT, then gap filling through
     * getTalkContentsSuccessListener with the same limit. latestFailure covers only the latest
     * request, and each gap request reports to betweenFailure.
     */
    public static void getTalkContents(final Context context, boolean getEar,
            final Type type,
            final SuccessListener<List<TalkMessage>> latestSuccess,
            final SuccessListener<List<TalkMessage>> betweenSuccess,
            final FailureListener latestFailure,
            final FailureListener betweenFailure) {

        getLatestTalkContents(
                context,
                getEar,
                DEFAULT_LIMIT,
                type,
                getTalkContentsSuccessListener(
                        context,
                        DEFAULT_LIMIT,
                        type,
                        latestSuccess,
                        betweenSuccess,
                        latestFailure,
                        betweenFailure),
                latestFailure);
    }

    /**
     * Chooses the request helper by Type and sends the stored min as the boundary. The image
     * request takes neither getEar nor limit.
     */
    private static void getLatestTalkContents(final Context context, final boolean getEar,
            final int limit,
            final Type type,
            final SuccessListener<List<TalkMessage>> successListener,
            final FailureListener failureListener) {

        switch (type) {
            case TALK_MESSAGES:
            case TALK_MESSAGES_FOR_ALL:
                final TalkMessageRequest talkMessageRequest = TalkMessageRequest.getInstance(context);
                talkMessageRequest.getLatestTalkMessages(
                        getMinDisplayAt(context, type),
                        getEar,
                        limit,
                        getLatestTalkContentsSuccessListener(context, type, successListener, failureListener),
                        new FailureListener() {

                            @Override
                            public void onErrorResponse(final CouplesError error) {

                                failureListener.onErrorResponse(error);
                            }
                        }
                );
                break;
            case TALK_IMAGES:
                final TalkImageRequest talkImageRequest = TalkImageRequest.getInstance(context);
                talkImageRequest.getLatestTalkImages(
                        getMinDisplayAt(context, type),
                        getLatestTalkContentsSuccessListener(context, type, successListener, failureListener),
                        new FailureListener() {

                            @Override
                            public void onErrorResponse(final CouplesError error) {

                                failureListener.onErrorResponse(error);
                            }
                        }
                );
                break;
        }
    }

    /**
     * Requests messages between the block's edges with the same Type dispatch. The listener
     * receives the block so it can remove it afterwards.
     */
    public static void getBetweenTalkContents(final Context context, final int limit,
            final Type type,
            final MissingBlock missingBlock,
            final SuccessListener<List<TalkMessage>> successListener,
            final FailureListener failureListener) {

        switch (type) {
            case TALK_MESSAGES:
            case TALK_MESSAGES_FOR_ALL:
                final TalkMessageRequest talkMessageRequest = TalkMessageRequest.getInstance(context);
                talkMessageRequest.getBetweenTalkMessages(
                        missingBlock.minDisplayAt,
                        missingBlock.maxDisplayAt,
                        limit,
                        getBetweenTalkContentsSuccessListener(context, limit,
                                type, missingBlock, successListener, failureListener),
                        new FailureListener() {

                            @Override
                            public void onErrorResponse(final CouplesError error) {

                                failureListener.onErrorResponse(error);
                            }
                        }
                );

                break;
            case TALK_IMAGES:
                final TalkImageRequest talkImageRequest = TalkImageRequest.getInstance(context);
                talkImageRequest.getBetweenTalkImages(
                        missingBlock.minDisplayAt,
                        missingBlock.maxDisplayAt,
                        getBetweenTalkContentsSuccessListener(context, limit,
                                type, missingBlock, successListener, failureListener),
                        new FailureListener() {

                            @Override
                            public void onErrorResponse(final CouplesError error) {

                                failureListener.onErrorResponse(error);
                            }
                        }
                );
                break;
        }
    }

    /**
     * Fetches past the stored max, which is the oldest fetched edge. It can be null if no latest
     * fetch has stored one yet.
     */
    public static void getAdditionalTalkMessages(final Context context,
            final Type type,
            final SuccessListener<List<TalkMessage>> successListener,
            final FailureListener failureListener) {

        switch (type) {
            case TALK_MESSAGES:
            case TALK_MESSAGES_FOR_ALL:
                final TalkMessageRequest talkMessageRequest = TalkMessageRequest.getInstance(context);
                talkMessageRequest.getAdditionalTalkMessages(
                        getMaxDisplayAt(context, type),
                        getAdditionalTalkContentsSuccessListener(context, type, successListener, failureListener),
                        new FailureListener() {

                            @Override
                            public void onErrorResponse(final CouplesError error) {

                                failureListener.onErrorResponse(error);
                            }
                        }
                );

                break;
            case TALK_IMAGES:
                final TalkImageRequest talkImageRequest = TalkImageRequest.getInstance(context);
                talkImageRequest.getAdditionalTalkImages(
                        getMaxDisplayAt(context, type),
                        getAdditionalTalkContentsSuccessListener(context, type, successListener, failureListener),
                        new FailureListener() {

                            @Override
                            public void onErrorResponse(final CouplesError error) {

                                failureListener.onErrorResponse(error);
                            }
                        }
                );
                break;
        }
    }

    /**
     * Fetches the newest images and parses them on AsyncTask's shared pool rather than on
     * TalkExecutor. No paging preferences are touched; only a non-zero respondedAt is stored.
     */
    public static void getLatestPhotos(final Context context, final SuccessListener<List<TalkMessage>>
                                                                               successListener, final FailureListener failureListener) {
        TalkMessageRequest.getInstance(context).getLatestImages(new SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<TalkMessage>>() {
                    @Override
                    protected List<TalkMessage> doInBackground(Void... voids) {
                        List<TalkMessage> talkMessages = new ArrayList<>();
                        try {
                            final double respondedAt =
                                    TalkMessageParser.getRespondedAt(response);
                            if (respondedAt != 0) {
                                setRespondedAt(context, respondedAt);
                            }
                            // The parse is the last step, so a JSONException at any point leaves
                            // the list empty, and that empty list is still delivered as success.
                            talkMessages.addAll(TalkMessageParser.parseTalkMessages(response, MessageUpdatedByFlags.IMAGES));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return talkMessages;
                    }

                    @Override
                    protected void onPostExecute(List<TalkMessage> talkMessages) {
                        super.onPostExecute(talkMessages);
                        successListener.onResponse(talkMessages);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new FailureListener() {
            @Override
            public void onErrorResponse(final CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Same as getLatestPhotos, but the boundary is the maxDisplayAt argument, not the stored max
     * of any Type.
     */
    public static void getPastPhotos(final Context context, final Date maxDisplayAt,
                                         final SuccessListener<List<TalkMessage>>
                                                 successListener, final FailureListener failureListener) {
        TalkMessageRequest.getInstance(context).getPastImages(maxDisplayAt, new SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<TalkMessage>>() {
                    @Override
                    protected List<TalkMessage> doInBackground(Void... voids) {
                        List<TalkMessage> talkMessages = new ArrayList<>();
                        try {
                            final double respondedAt =
                                    TalkMessageParser.getRespondedAt(response);
                            if (respondedAt != 0) {
                                setRespondedAt(context, respondedAt);
                            }
                            talkMessages.addAll(TalkMessageParser.parseTalkMessages(response, MessageUpdatedByFlags.IMAGES));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return talkMessages;
                    }

                    @Override
                    protected void onPostExecute(List<TalkMessage> talkMessages) {
                        super.onPostExecute(talkMessages);
                        successListener.onResponse(talkMessages);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new FailureListener() {
            @Override
            public void onErrorResponse(final CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Reports true only when the server's background image URL differs from the stored one. In
     * that case it stores the new URL and the text color. When the URL is unchanged it reports
     * false, and the color is not read or saved.
     */
    public static void fetchTalkSettings(final Context context,
            final SuccessListener<Boolean> successListener,
            final FailureListener failureListener) {
        SettingRequest.getInstance(context).getSettings(
                new SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            String chatBackgroundImageUrl = response.getString("chat_background_image_url");

                            // For example, stored "a" and response "b" saves "b" and the new
                            // color, then reports true; stored "b" and response "b" reports false.
                            if (!TalkHelper.getBackgroundImageUrl(context).equals
                                    (chatBackgroundImageUrl)) {
                                // Update settings
                                TalkHelper.setBackgroundImageUrl(context, chatBackgroundImageUrl);
                                String chatTextColor = response.getString("chat_text_color");
                                TalkHelper.setMessageColor(context, chatTextColor);
                                successListener.onResponse(true);
                                return;
                            }

                            successListener.onResponse(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing field ends up here, and the failure listener receives null
                            // instead of an error object.
                            failureListener.onErrorResponse(null);
                        }
                    }
                },
                new FailureListener() {
                    @Override
                    public void onErrorResponse(final CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                }
        );
    }

    /**
     * Uploads a message and parses the server's answer with the TALK flag on AsyncTask's pool. A
     * parse error still delivers an empty list as success.
     */
    public static void create(final Context context, final TalkMessage talkMessage,
            final SuccessListener<List<TalkMessage>> successListener,
            final FailureListener failureListener) {

        TalkMessageRequest.getInstance(context).create(
                context,
                talkMessage,
                new SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        new AsyncTask<Void, Void, List<TalkMessage>>() {
                            @Override
                            protected List<TalkMessage> doInBackground(Void... params) {
                                List<TalkMessage> talkMessages = new ArrayList<>();
                                try {
                                    talkMessages.addAll(TalkMessageParser.parseTalkMessages(response, MessageUpdatedByFlags.TALK));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return talkMessages;
                            }

                            @Override
                            protected void onPostExecute(List<TalkMessage> talkMessages) {
                                super.onPostExecute(talkMessages);
                                successListener.onResponse(talkMessages);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new FailureListener() {

                    @Override
                    public void onErrorResponse(final CouplesError error) {

                        failureListener.onErrorResponse(error);
                    }
                }
        );
    }

    /**
     * Same flow as create, but it sends the bitmap, and the progress bar is passed to the request.
     */
    public static void createImage(final Context context,
                           final TalkMessage ImageMessage,
                           final Bitmap originImageBitmap,
                           final SuccessListener<List<TalkMessage>> successListener,
                           final FailureListener failureListener,
                           final ProgressBar progressBar) {

        TalkMessageRequest.getInstance(context).createImage(
                context,
                ImageMessage,
                originImageBitmap,
                new SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        new AsyncTask<Void, Void, List<TalkMessage>>() {
                            @Override
                            protected List<TalkMessage> doInBackground(Void... params) {
                                List<TalkMessage> talkMessages = new ArrayList<>();
                                try {
                                    talkMessages.addAll(TalkMessageParser.parseTalkMessages(response, MessageUpdatedByFlags.TALK));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return talkMessages;
                            }

                            @Override
                            protected void onPostExecute(List<TalkMessage> talkMessages) {
                                super.onPostExecute(talkMessages);
                                successListener.onResponse(talkMessages);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new FailureListener() {

                    @Override
                    public void onErrorResponse(final CouplesError error) {

                        failureListener.onErrorResponse(error);
                    }
                },
                progressBar
        );
    }

    /**
     * Same flow as create for an audio file, with the progress bar passed to the request.
     */
    public static void createVoice(final Context context, final TalkMessage talkMessage,
                                  final File file,
                                  final SuccessListener<List<TalkMessage>> successListener,
                                  final FailureListener failureListener, final ProgressBar progressBar) {

        TalkMessageRequest.getInstance(context).createVoice(
                context,
                talkMessage,
                file,
                new SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        new AsyncTask<Void, Void, List<TalkMessage>>() {
                            @Override
                            protected List<TalkMessage> doInBackground(Void... params) {
                                List<TalkMessage> talkMessages = new ArrayList<>();
                                try {
                                    talkMessages.addAll(TalkMessageParser.parseTalkMessages(response, MessageUpdatedByFlags.TALK));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return talkMessages;
                            }

                            @Override
                            protected void onPostExecute(List<TalkMessage> talkMessages) {
                                super.onPostExecute(talkMessages);
                                successListener.onResponse(talkMessages);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new FailureListener() {

                    @Override
                    public void onErrorResponse(final CouplesError error) {

                        failureListener.onErrorResponse(error);
                    }
                },
                progressBar
        );
    }

    /**
     * 動画のトークを送信し、レスポンスのトークデータをバックグラウンドで解析する
     */
    public static void createMovie(final Context context, final TalkMessage talkMessage,
                                   final TemporaryMovie temporaryMovie,
                                   final SuccessListener<List<TalkMessage>> successListener,
                                   final FailureListener failureListener) {
        // Unlike the other send methods, the caller's failure listener goes to the request
        // directly, without a forwarding wrapper.
        TalkMessageRequest.getInstance(context).createMovie(
                context,
                talkMessage,
                temporaryMovie,
                new SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        new AsyncTask<Void, Void, List<TalkMessage>>() {
                            @Override
                            protected List<TalkMessage> doInBackground(Void... params) {
                                List<TalkMessage> talkMessages = new ArrayList<>();
                                try {
                                    talkMessages.addAll(TalkMessageParser.parseTalkMessages(response, MessageUpdatedByFlags.TALK));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return talkMessages;
                            }

                            @Override
                            protected void onPostExecute(List<TalkMessage> talkMessages) {
                                super.onPostExecute(talkMessages);
                                successListener.onResponse(talkMessages);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                failureListener
        );
    }

    /**
     * Joins the display times into one comma-separated string; for example, ["1.5", "2.5"] becomes
     * "1.5,2.5," and then "1.5,2.5".
     */
    public static void destroy(final Context context, final List<String> displayAtList,
            final SuccessListener<List<TalkMessage>> successListener,
            final FailureListener failureListener) {

        String displayAts = "";
        for (String id : displayAtList) {
            displayAts = displayAts + id + ",";
        }
        // An empty list leaves the string empty, so substring(0, -1) throws. Callers must pass at
        // least one element.
        displayAts = displayAts.substring(0, displayAts.length() - 1);

        TalkMessageRequest.getInstance(context).destroy(
                displayAts,
                new SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {

                        // The response is parsed on the thread that delivers it. A parse error
                        // reaches neither listener.
                        try {
                            List<TalkMessage> talkMessages = TalkMessageParser.parseTalkMessages(response, MessageUpdatedByFlags.TALK);
                            successListener.onResponse(talkMessages);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new FailureListener() {

                    @Override
                    public void onErrorResponse(final CouplesError error) {

                        failureListener.onErrorResponse(error);
                    }
                }
        );
    }

    public void getCommentList(final Context context,
            final SuccessListener<List<Comment>> successListener,
            final FailureListener failureListener) {

        // Finds this message's comment with the latest UpdatedAt by joining on the row id, so the
        // message must already be saved.
        Comment comment = new Select().from(Comment.class).where("TalkMessage = ?",
                this.getId()).orderBy("UpdatedAt DESC").executeSingle();

        // With no local comment, 0 is sent. Otherwise Base.dateToUnixTime converts the newest
        // UpdatedAt, and that value tells the server where to start.
        long latestSinceUpdatedAt = 0L;
        if (comment != null) {
            latestSinceUpdatedAt = Base.dateToUnixTime(comment.getUpdatedAt());
        }

        TalkMessageRequest.getInstance(context).getCommentList(
                this.getDisplayAt().getTime(),
                latestSinceUpdatedAt,
                new SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        new AsyncTask<Void, Void, List<Comment>>() {

                            @Override
                            protected List<Comment> doInBackground(Void... params) {
                                List<Comment> comments;
                                try {
                                    JSONArray array = response.getJSONArray("data");
                                    // Parses the "data" array on AsyncTask's pool and ties each
                                    // comment to this message. A missing array gives an empty
                                    // list, which is still delivered as success.
                                    comments = CommentParser.parseChatComments(array, TalkMessage.this);
                                } catch (JSONException e) {
                                    comments = new ArrayList<>();
                                }
                                return comments;
                            }

                            @Override
                            protected void onPostExecute(List<Comment> comments) {
                                super.onPostExecute(comments);
                                successListener.onResponse(comments);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                failureListener
        );
    }

    /**
     * Sends the comment together with its creation time in milliseconds and the fixed arguments 0L
     * and 1000. The reply is parsed on the response thread.
     */
    public void createComment(final Context context, final Comment comment,
            final SuccessListener<List<Comment>> successListener,
            final FailureListener failureListener) {

        TalkMessageRequest.getInstance(context).createComment(
                TalkMessage.this,
                comment,
                comment.getCreatedAt().getTime(),
                0L,
                1000,
                new SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {

                        try {
                            JSONArray array = response.getJSONArray("data");
                            List<Comment> comments =
                                    CommentParser.parseChatComments(array, TalkMessage.this);
                            successListener.onResponse(comments);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            failureListener.onErrorResponse(new CouplesError(e));
                        }
                    }
                },
                new FailureListener() {

                    @Override
                    public void onErrorResponse(final CouplesError error) {

                        failureListener.onErrorResponse(error);
                    }
                }
        );
    }

    /**
     * Passes both listeners straight to the request helper.
     */
    public static void getUnreadCount(final Context context,
            final SuccessListener<Integer> success,
            final FailureListener failure) {

        TalkMessageRequest.getInstance(context).getUnreadCount(success, failure);
    }

    public static void getImportStatus(final Context context,
            final SuccessListener<ImportStatus> success,
            final FailureListener failure) {

        TalkMessageRequest.getInstance(context).getImportStatus(
                new SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        // Without a completion time, nothing is purged or stored, and the status
                        // is still delivered.
                        final ImportStatus importStatus =  ImportStatus.parse(response);
                        if (importStatus.getLastCompletedAt() != null) {
                            // Purges only when the stored time is strictly earlier. For example,
                            // stored T1 and server T2 later than T1 purges and then stores T2;
                            // equal times skip the purge. A stored 0 reads as the epoch, so the
                            // first reported completion purges.
                            if (getLastImportCompletedAt(context)
                                    .before(importStatus.getLastCompletedAt())) {

                                purgeTalkMessages(context);
                            }
                            setLastImportCompletedAt(context, importStatus.getLastCompletedAt());
                        }
                        success.onResponse(importStatus);
                    }
                }, failure
        );
    }

    /**
     * Resets the paging state of every Type, so the next latest fetch starts from scratch. It also
     * hides all visible rows from the talk queries; rows, links and comments stay in the table.
     */
    public static void purgeTalkMessages(final Context context) {

        purgeMaxDisplayAt(context);
        purgeMinDisplayAt(context);
        purgeMissingBlocks(context);

        // The rows are loaded before the transaction starts. Only rows not deleted in either sense
        // are touched.
        final List<TalkMessage> talkMessages = TalkMessage.findAll();

        // All the saves commit together. The finally block ends the transaction, and if an
        // exception happens before setTransactionSuccessful, the saves are rolled back.
        ActiveAndroid.beginTransaction();
        try {

            for (final TalkMessage talkMessage : talkMessages) {
                talkMessage.setUpdatedByTalk(false);
                talkMessage.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * TalkMessageに添付されているリンクオブジェクト
     */
    public static Link findAllLinks(final TalkMessage talkMessage) {
        // Returns only the first link stored for this message's display time, or null when there
        // is none.
        List<Link> talkMessageLink = TalkMessageLink.findLinkByTalkMessageDisplayAt(talkMessage.getDisplayAt());
        return ((talkMessageLink) != null && (talkMessageLink.size() > 0)) ? talkMessageLink.get(0) : null;
    }

    /**
     * TalkMessageのコメント用PagingRequestListenerを取得する
     * @return PagingRequestListener
     */
    public RequestHelper.PagingRequestListener getCommentPagingRequest() {
        // Builds a paging listener for this message's comments. Each page request sends the
        // display time as a float unix time under the parser's display-at key to the comments-list
        // URL, and each page is parsed in the background into a response list tied to this
        // message.
        return new RequestHelper.PagingRequestListener<TalkMessageCommentResponseDataList>() {
            @Override
            public PagingRequest getPagingRequest() {
                Map<String, String> params = new HashMap<>();
                params.put(TalkMessageParser.TalkMessageParamKeys.KEY_DISPLAY_AT.getKey(),
                        String.valueOf(dateToFloatUnixTime(getDisplayAt())));

                return PagingRequest.get(UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.COMMENTS_LIST),
                        params);
            }

            @Override
            public TalkMessageCommentResponseDataList parseInBackground(final JSONObject jsonObject) {
                return new TalkMessageCommentResponseDataList(TalkMessage.this, jsonObject);
            }
        };
    }
}

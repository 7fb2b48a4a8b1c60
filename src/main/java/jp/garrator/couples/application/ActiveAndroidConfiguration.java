/*
 * Registers the app's model classes and two custom type serializers with the ActiveAndroid ORM
 * through a single static entry point. MODELS and TYPE_SERIALIZERS are fixed static arrays that
 * initialize() passes to a Configuration builder, and the built configuration is then handed to
 * ActiveAndroid.initialize. The application class calls initialize() once during startup, and the
 * database layer relies on it for every model listed here.
 */
package jp.garrator.couples.application;

import android.content.Context;

import com.garrator.activeandroid.ActiveAndroid;
import com.garrator.activeandroid.Configuration;

import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.AnswerLink;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Area;
import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Card;
import jp.garrator.couples.model.Chat;
import jp.garrator.couples.model.ChatBackgroundImage;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.CommentLink;
import jp.garrator.couples.model.DecorationTheme;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventBanner;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.model.EventLink;
import jp.garrator.couples.model.Font;
import jp.garrator.couples.model.Fortune;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.model.HomeNotification;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.MissingBlock;
import jp.garrator.couples.model.Modal;
import jp.garrator.couples.model.Mood;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.NDayCard;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.model.NoteLink;
import jp.garrator.couples.model.Notification;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.model.PagingRequest;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Post;
import jp.garrator.couples.model.PostCard;
import jp.garrator.couples.model.PostLink;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.model.Sticker;
import jp.garrator.couples.model.Sticon;
import jp.garrator.couples.model.SticonPackage;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.StreamLink;
import jp.garrator.couples.model.Tag;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageGroup;
import jp.garrator.couples.model.TalkMessageLink;
import jp.garrator.couples.model.TilePhoto;
import jp.garrator.couples.model.TileSamplePhoto;
import jp.garrator.couples.model.User;
import jp.garrator.couples.model.Weather;
import jp.garrator.couples.util.MatrixSerializer;
import jp.garrator.couples.util.RectFSerializer;

public class ActiveAndroidConfiguration {

	/**
	 * Each model class the database layer should handle needs an entry here, because this array is
	 * the only model list passed to setModelClasses; a class left out is not part of the
	 * configuration built in initialize.
	 */
	public static final Class[] MODELS = {
		Album.class,
		Answer.class,
		App.class,
		Base.class,
		Card.class,
		Chat.class,
		ChatBackgroundImage.class,
		Comment.class,
		DecorationTheme.class,
		Event.class,
		Font.class,
		Fortune.class,
		Holiday.class,
		Myself.class,
		NDayCard.class,
		Note.class,
		Notification.class,
		Pack.class,
		Photo.class,
		Post.class,
		PostCard.class,
		Push.class,
		Question.class,
		ShareText.class,
		Sticker.class,
		Stream.class,
		Tag.class,
		TalkMessage.class,
		TilePhoto.class,
		TileSamplePhoto.class,
		User.class,
		Weather.class,
		Link.class,
		TalkMessageLink.class,
		EventLink.class,
		AnswerLink.class,
		CommentLink.class,
		StreamLink.class,
		NoteLink.class,
		PostLink.class,
		Modal.class,
		Area.class,
		Mood.class,
		EventChannel.class,
		PagingRequest.class,
		MissingBlock.class,
		ArticleCategoryV3.class,
		ArticleArea.class,
		TalkMessageGroup.class,
		EventBanner.class,
		HomeNotification.class,
		Sticon.class,
		SticonPackage.class
	};

	/**
	 * Custom serializers registered through setTypeSerializers so model fields of these value
	 * types can be stored; a new non-primitive field type would need its serializer added here.
	 */
	public static final Class[] TYPE_SERIALIZERS = {MatrixSerializer.class, RectFSerializer.class};

	/**
	 * Builds the configuration from the given context and both static arrays, then initializes
	 * ActiveAndroid; Couples.onCreate calls this with the application context, on the main thread
	 * during application start.
	 */
	public static void initialize(Context context) {
		Configuration config = new Configuration.Builder(context)
				.setModelClasses(MODELS).setTypeSerializers(TYPE_SERIALIZERS).create();
		ActiveAndroid.initialize(config);
	}
}

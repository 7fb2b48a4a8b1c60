/*
 * Deprecated mapping of the "Chats" table, holding one chat entry's audio and image locations,
 * place coordinates, favorite and unread flags, last comment load time, sticker and owning stream.
 * It declares no accessors or methods, so its fields are reached only through the column mapping.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Chats")
@Deprecated
public class Chat extends Base {
    @Column(name = "Address")
    private String address;
    @Column(name = "AudioLocalUrl")
    private String audioLocalUrl;
    @Column(name = "AudioUrl")
    private String audioUrl;
    @Column(name = "ChatId")
    private String chatId;
    @Column(name = "Duration")
    private int duration;
    @Column(name = "ImageLocalUri")
    private String imageLocalUri;
    @Column(name = "ImageUrl")
    private String imageUrl;
    @Column(name = "IsFavorite")
    private boolean isFavorite;
    @Column(name = "IsUnRead")
    private boolean isUnRead;
    @Column(name = "LastCommentLoadedAt")
    private Date lastCommentLoadedAt;
    @Column(name = "Latitude")
    private double latitude;
    @Column(name = "Longitude")
    private double longitude;
    /**
     * The column is named "MessageId" while the field holds message text, so queries must use the
     * column name.
     */
    @Column(name = "MessageId")
    private String messageText;
    @Column(name = "StickerId")
    private String stickerId;
    /**
     * Deleting the referenced stream row deletes this chat row.
     */
    @Column(name = "Stream", onDelete = Column.ForeignKeyAction.CASCADE)
    private Stream stream;
}

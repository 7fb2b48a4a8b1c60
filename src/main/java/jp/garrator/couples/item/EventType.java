/*
 * Catalogues the kinds of calendar event. Each constant has a lowercase string key, drawables at
 * four icon sizes (36, 44, 50 and 60), a label string resource and a background color slot. The
 * getters only return these stored values; nothing here maps a key back to a constant.
 */
package jp.garrator.couples.item;

import jp.garrator.couples.R;

public enum EventType {

    /**
     * DEFAULT passes its 36 drawable in the 44 slot too, and passes 0 at size 50. getIcon50Id()
     * therefore returns 0, which names no resource, so callers must check it before loading.
     */
    DEFAULT("default", R.drawable.calendar_icons_36_default, R.drawable.calendar_icons_36_default,
            0, R.drawable.calendar_icons_60_default, R.string.event_type_default, 0),

    /**
     * OTHER shares DEFAULT's 36 and 60 drawables and also passes 0 at size 50. It differs from
     * DEFAULT only in its key, its 44 drawable and its label.
     */
    OTHER("other", R.drawable.calendar_icons_36_default, R.drawable.calendar_icons_44_default,
            0, R.drawable.calendar_icons_60_default, R.string.event_type_other, 0),

    MOVIE("movie", R.drawable.calendar_icons_36_movie, R.drawable.calendar_icons_44_movie,
            R.drawable.calendar_icons_50_movie, R.drawable.calendar_icons_60_movie,
            R.string.event_type_movie, 0),

    KARAOKE("karaoke", R.drawable.calendar_icons_36_karaoke, R.drawable.calendar_icons_44_karaoke,
            R.drawable.calendar_icons_50_karaoke, R.drawable.calendar_icons_60_karaoke,
            R.string.event_type_karaoke, 0),

    DRIVE("drive", R.drawable.calendar_icons_36_drive, R.drawable.calendar_icons_44_drive,
            R.drawable.calendar_icons_50_drive, R.drawable.calendar_icons_60_drive,
            R.string.event_type_drive, 0),

    TRAVEL("travel", R.drawable.calendar_icons_36_travel, R.drawable.calendar_icons_44_travel,
            R.drawable.calendar_icons_50_travel, R.drawable.calendar_icons_60_travel,
            R.string.event_type_travel, 0),

    /**
     * The key "restaurant" is paired with drawables named dinner, so resource names cannot be
     * derived from the key.
     */
    RESTAURANT("restaurant", R.drawable.calendar_icons_36_dinner, R.drawable.calendar_icons_44_dinner,
            R.drawable.calendar_icons_50_dinner, R.drawable.calendar_icons_60_dinner,
            R.string.event_type_restaurant, 0),

    CAFE("cafe", R.drawable.calendar_icons_36_cafe, R.drawable.calendar_icons_44_cafe,
            R.drawable.calendar_icons_50_cafe, R.drawable.calendar_icons_60_cafe,
            R.string.event_type_cafe, 0),

    SHOPPING("shopping", R.drawable.calendar_icons_36_shopping, R.drawable.calendar_icons_44_shopping,
            R.drawable.calendar_icons_50_shopping, R.drawable.calendar_icons_60_shopping,
            R.string.event_type_shopping, 0),

    /**
     * As with RESTAURANT, the key "amusement_park" uses ferris_wheel drawables.
     */
    AMUSEMENT_PARK("amusement_park", R.drawable.calendar_icons_36_ferris_wheel, R.drawable.calendar_icons_44_ferris_wheel,
            R.drawable.calendar_icons_50_ferris_wheel, R.drawable.calendar_icons_60_ferris_wheel,
            R.string.event_type_amusement_park, 0),

    HOUSE("house", R.drawable.calendar_icons_36_house, R.drawable.calendar_icons_44_house,
            R.drawable.calendar_icons_50_house, R.drawable.calendar_icons_60_house,
            R.string.event_type_house, 0),

    EXCLAMATION("exclamation", R.drawable.calendar_icons_36_exclamation, R.drawable.calendar_icons_44_exclamation,
            R.drawable.calendar_icons_50_exclamation, R.drawable.calendar_icons_60_exclamation,
            R.string.event_type_exclamation, 0),

    /**
     * HEART1, HEART2, ASSOCIATE and ANNIVERSARY all use the same calendar_icons_50_heart at size
     * 50. HEART1 and HEART2 differ by color only at the other three sizes.
     */
    HEART1("heart1", R.drawable.calendar_icons_36_heart_navy, R.drawable.calendar_icons_44_heart_navy,
            R.drawable.calendar_icons_50_heart, R.drawable.calendar_icons_60_heart_navy,
            R.string.event_type_heart1, 0),

    HEART2("heart2", R.drawable.calendar_icons_36_heart_orange, R.drawable.calendar_icons_44_heart_orange,
            R.drawable.calendar_icons_50_heart, R.drawable.calendar_icons_60_heart_orange,
            R.string.event_type_heart2, 0),

    BIRTHDAY1("birthday1", R.drawable.calendar_icons_36_birthday_1, R.drawable.calendar_icons_44_birthday_1,
            R.drawable.calendar_icons_50_birthday_1, R.drawable.calendar_icons_60_birthday_1,
            R.string.event_type_birthday1, 0),

    BIRTHDAY2("birthday2", R.drawable.calendar_icons_36_birthday_2, R.drawable.calendar_icons_44_birthday_2,
            R.drawable.calendar_icons_50_birthday_2, R.drawable.calendar_icons_60_birthday_2,
            R.string.event_type_birthday2, 0),

    /**
     * BIRTHDAY3 takes its label from event_type_myself_birthday, not from a birthday3 string as
     * the pattern of the other birthday constants would suggest.
     */
    BIRTHDAY3("birthday3", R.drawable.calendar_icons_36_birthday_3, R.drawable.calendar_icons_44_birthday_3,
            R.drawable.calendar_icons_50_birthday_3, R.drawable.calendar_icons_60_birthday_3,
            R.string.event_type_myself_birthday, 0),

    /**
     * ASSOCIATE and ANNIVERSARY have identical drawables at every size and differ only in key and
     * label, so their icons cannot tell them apart.
     */
    ASSOCIATE("associate", R.drawable.calendar_icons_36_heart_red, R.drawable.calendar_icons_44_heart_red,
            R.drawable.calendar_icons_50_heart, R.drawable.calendar_icons_60_heart_red,
            R.string.event_type_associate, 0),

    ANNIVERSARY("anniversary", R.drawable.calendar_icons_36_heart_red, R.drawable.calendar_icons_44_heart_red,
            R.drawable.calendar_icons_50_heart, R.drawable.calendar_icons_60_heart_red,
            R.string.event_type_anniversary, 0),

    VALENTINE_DAY("valentine_day", R.drawable.calendar_icons_36_valentine, R.drawable.calendar_icons_44_valentine,
            R.drawable.calendar_icons_50_valentine, R.drawable.calendar_icons_60_valentine,
            R.string.event_type_valentine_day, 0),

    WHITE_DAY("white_day", R.drawable.calendar_icons_36_white, R.drawable.calendar_icons_44_white,
            R.drawable.calendar_icons_50_white, R.drawable.calendar_icons_60_white,
            R.string.event_type_white_day, 0),

    /**
     * CHRISTMAS_EVE and CHRISTMAS likewise share all four christmas drawables.
     */
    CHRISTMAS_EVE("christmas_eve", R.drawable.calendar_icons_36_christmas, R.drawable.calendar_icons_44_christmas,
            R.drawable.calendar_icons_50_christmas, R.drawable.calendar_icons_60_christmas,
            R.string.event_type_christmas_eve, 0),

    CHRISTMAS("christmas", R.drawable.calendar_icons_36_christmas, R.drawable.calendar_icons_44_christmas,
            R.drawable.calendar_icons_50_christmas, R.drawable.calendar_icons_60_christmas,
            R.string.event_type_christmas, 0);

    /**
     * Holds the lowercase key, which differs from name(): for example "amusement_park" versus
     * "AMUSEMENT_PARK". Enum.valueOf(String) matches only name(), so converting a stored key back
     * needs a scan over values() comparing getEventType().
     */
    private String mEventType;
    private int mIcon36Id;
    private int mIcon44Id;
    private int mIcon50Id;
    private int mIcon60Id;
    /**
     * Every constant passes an R.string label here, so getPlaceholderId() returns a string
     * resource id, not a drawable id.
     */
    private int mPlaceholderId;
    /**
     * Every constant passes 0, so getBackgroundColorId() returns 0 for all of them, and 0 names no
     * color resource.
     */
    private int mBackgroundColorId;

    private EventType(String eventType,
              int icon36Id,
              int icon44Id,
              int icon50Id,
              int icon60Id,
              int placeholderId,
              int backgroundColorId){
        mEventType = eventType;
        mIcon36Id = icon36Id;
        mIcon44Id = icon44Id;
        mIcon50Id = icon50Id;
        mIcon60Id = icon60Id;
        mPlaceholderId = placeholderId;
        mBackgroundColorId = backgroundColorId;
    }

    public String getEventType(){
        return mEventType;
    }
    public int getIcon36Id(){
        return mIcon36Id;
    }
    public int getIcon44Id(){
        return mIcon44Id;
    }
    public int getIcon50Id(){
        return mIcon50Id;
    }
    public int getIcon60Id(){
        return mIcon60Id;
    }
    public int getPlaceholderId(){
        return mPlaceholderId;
    }
    public int getBackgroundColorId(){
        return mBackgroundColorId;
    }
}

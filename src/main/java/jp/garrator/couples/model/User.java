/*
 * A persisted user profile whose annotated fields map to columns of the Users table. Most String
 * getters turn null into "" so views can show them directly. Other getters derive display text
 * from resource arrays: blood type, prefecture and constellation, where a constellation falls back
 * to one computed from the birthday. The instance and static request methods hand work to
 * ProfileRequest and parse each JSON reply on a background thread. They then deliver the parsed
 * users to the caller's success listener on the UI thread, and pass errors straight to the failure
 * listener. findByIdentity and getMood read rows back from the local database.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.From;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.application.Couples;
import jp.garrator.couples.helper.ProfileHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestListener.FailureListener;
import jp.garrator.couples.listener.RequestListener.SuccessListener;
import jp.garrator.couples.parser.UserParser;
import jp.garrator.couples.request.ProfileRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = User.TABLE_NAME)
public class User extends Base {

    /**
     * Returned unchanged by getDefaultPrefecture; no field in this class is set from it.
     */
    private static final int DEFAULT_PREFECTURE = 12;

    @Column(name = "Gender")
    protected String gender;
    /**
     * Zero or below means no residence: hasResidence tests for a positive value, and
     * getArticleAreaListPosition subtracts one from it.
     */
    @Column(name = "ResidenceId")
    protected int residenceId;
    @Column(name = "Residence")
    protected String residence;
    /**
     * May be null; getConstellation then has nothing to derive from, and isProfileCard returns
     * false.
     */
    @Column(name = "Birthday")
    protected Date birthday;
    @Column(name = "Hometown")
    protected String hometown;
    /**
     * Follows the same rule as residenceId, so hasHometown treats zero as unset.
     */
    @Column(name = "HometownId")
    protected int hometownId;
    @Column(name = "Hobby")
    protected String hobby;
    @Column(name = "Nickname")
    protected String nickname;
    @Column(name = "ImageUrl")
    protected String imageUrl;
    @Column(name = "ImagePath")
    protected String imagePath;
    @Column(name = "TopImageUrl")
    protected String topImageUrl;
    @Column(name = "IsOneBase")
    protected boolean isOneBase;
    /**
     * Zero means unset. Any other value is a 1-based position in the profile_blood_type_text array
     * read by getBloodType.
     */
    @Column(name = "BloodTypeId")
    protected int bloodTypeId;
    @Column(name = "ClothingSize")
    protected String clothingSize;
    @Column(name = "Occupation")
    protected String occupation;
    @Column(name = "Holiday")
    protected String holiday;
    @Column(name = "RingSize")
    protected String ringSize;
    @Column(name = "MyFad")
    protected String myFad;
    @Column(name = "LikeColor")
    protected String likeColor;
    /**
     * Null means nothing is stored, so getConstellation computes the sign from the birthday. An
     * empty string is not null and is returned as-is, with no fallback.
     */
    @Column(name = "Constellation")
    protected String constellation;
    @Column(name = "BackgroundImageUrl")
    protected String backgroundImageUrl;
    @Column(name = "BackgroundImagePath")
    protected String backgroundImagePath;
    @Column(name = "TelNumber")
    protected String telNumber;
    @Column(name = "ShoesSize")
    protected String shoesSize;
    @Column(name = "AssociatedDate")
    protected Date associatedDate;
    /**
     * -1 is the no-mood marker, and getMood tests for it before querying. New instances start with
     * it until setMoodId or a load changes it.
     */
    @Column(name = "MoodId")
    protected long moodId = -1L;
    @Column(name = "TransientBackgroundImageUrl")
    protected String transientBackgroundImageUrl;
    @Column(name = "TransientImageUrl")
    protected String transientImageUrl;
    @Column(name = "HomeAnniversaryEventId")
    protected long homeAnniversaryEventId;
    @Column(name = "HomeAnniversaryStartAt")
    protected Date homeAnniversaryStartAt;
    @Column(name = "HomeAnniversaryOneBasedCount")
    protected boolean homeAnniversaryOneBasedCount;

    public static final String TABLE_NAME = "Users";

    public Date getAssociatedDate() {
        return associatedDate;
    }

    /**
     * Like most String getters here, maps null to "". getHometown and getResidence are the
     * exceptions and may return null.
     */
    public String getBackgroundImagePath() {
        return backgroundImagePath == null ? "" : backgroundImagePath;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl == null ? "" : backgroundImageUrl;
    }

    public Date getBirthday() {
        return birthday;
    }

    /**
     * birthday is never checked for null here, so a null birthday is passed on to
     * TimeHelper.getAge as-is.
     */
    public int getAge() {
        return TimeHelper.getAge(this.birthday);
    }

    public int getBloodTypeId() {
        return bloodTypeId;
    }

    public String getBloodType(Context context) {
        // The stored id is shifted down by one to index the array. For example, bloodTypeId 1
        // reads element 0 and bloodTypeId 3 reads element 2. An id above the array length or below
        // zero throws ArrayIndexOutOfBoundsException.
        return bloodTypeId == 0 ? "" : context.getResources().getStringArray(R.array.profile_blood_type_text)[bloodTypeId - 1];
    }

    public String getClothingSize() {
        return clothingSize == null ? "" : clothingSize;
    }

    public String getTopImageUrl() {
        return topImageUrl == null ? "" : topImageUrl;
    }

    public String getGender() {
        return gender == null ? "" : gender;
    }

    public String getHobby() {
        return hobby == null ? "" : hobby;
    }

    public String getHoliday() {
        return holiday == null ? "" : holiday;
    }

    public int getHometownId() {
        return hometownId;
    }

    public String getHometown() {
        return hometown;
    }

    public static String getPrefectureById(Context context,final int id){
        String prefecture = "";
        // An id of 0 means unset and returns "" without touching resources.
        if (id == 0) {
            return prefecture;
        }
        final String[] prefectureNames = context.getResources().getStringArray(R.array.profile_prefecture_text);
        // Both arrays must be the same length and order, because a position found in prefectureIds
        // is used to read prefectureNames.
        final String[] prefectureIds = context.getResources().getStringArray(R.array.profile_prefecture_api);
        // Because index starts at 0, an id that appears nowhere in prefectureIds returns
        // prefectureNames[0] rather than "".
        int index = 0;
        // Each id is compared as its decimal string, so id 13 matches the entry "13". The loop has
        // no break, so if an id appeared twice, the later position would win.
        for (int i =0; i< prefectureIds.length; i++) {
            if (prefectureIds[i].equals(String.valueOf(id))){
                index = i;
            }
        }
        return prefectureNames[index];
    }

    public String getImagePath() {
        return imagePath == null ? "" : imagePath;
    }

    public String getImageUrl() {
        return imageUrl == null ? "" : imageUrl;
    }

    public String getLikeColor() {
        return likeColor == null ? "" : likeColor;
    }

    public String getMyFad() {
        return myFad == null ? "" : myFad;
    }

    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public String getOccupation() {
        return occupation == null ? "" : occupation;
    }

    public int getResidenceId() {
        return residenceId;
    }

    public String getResidence() {
        return residence;
    }

    public String getRingSize() {
        return ringSize == null ? "" : ringSize;
    }

    public String getConstellation() {
        // The fallback uses the application context from Couples rather than a caller's context.
        // It yields "" only when both the stored text and the birthday are null.
        if (constellation == null) {
            return birthday != null ? ProfileHelper.getConstellation(Couples.getContext(), birthday) : "";
        } else {
            return constellation;
        }
    }

    public ConstellationType getConstellationType(final Context context) {
        // Stays null when no constant's text matches, for example when getConstellation returns
        // "".
        ConstellationType type = null;
        // Constants are tried in declaration order, and the first text match ends the loop.
        for (ConstellationType t : ConstellationType.values()) {
            // This compares the localized text of each constant with getConstellation(), so a
            // constellation derived from the birthday is matched when no field is stored. Text
            // stored in another language still gives null here.
            if (context.getString(t.getConstellationId()).equals(getConstellation())) {
                type = t;
                break;
            }
        }
        return type;
    }

    public String getTransientBackgroundImageUrl() {
        return transientBackgroundImageUrl == null ? "" : transientBackgroundImageUrl;
    }

    public String getTransientImageUrl() {
        return transientImageUrl == null ? "" : transientImageUrl;
    }

    public String getTelNumber() {
        return telNumber == null ? "" : telNumber;
    }

    public String getShoesSize() {
        return shoesSize == null ? "" : shoesSize;
    }

    public long getMoodId() {
        return moodId;
    }

    public Mood getMood() {
        // The -1 marker is answered with Mood.createInvisibleMood and never reaches the database.
        if (moodId == -1L) {
            return Mood.createInvisibleMood();
        } else {
            // Looks up the Mood row whose Identity column equals the stored moodId.
            return new Select().from(Mood.class).where("Identity = ?", getMoodId()).executeSingle();
        }
    }

    public boolean isOneBase() {
        return isOneBase;
    }

    public long getHomeAnniversaryEventId() {
        return homeAnniversaryEventId;
    }

    public Date getHomeAnniversaryStartAt() {
        return homeAnniversaryStartAt;
    }

    public boolean isHomeAnniversaryOneBasedCount() {
        return homeAnniversaryOneBasedCount;
    }

    public void setAssociatedDate(final String date) {
        // Intentionally does nothing.
    }

    /**
     * The only setter here that changes associatedDate; the String overload leaves it as it was.
     */
    public void setAssociatedDate(final Date date) {
        this.associatedDate = date;
    }

    public void setBackgroundImagePath(final String backgroundImagePath) {
        this.backgroundImagePath = backgroundImagePath;
    }

    public void setBackgroundImageUrl(final String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public void setBirthday(final Date birthday) {
        this.birthday = birthday;
    }

    public void setBloodTypeId(final int bloodTypeId) {
        this.bloodTypeId = bloodTypeId;
    }

    public void setClothingSize(final String clothingSize) {
        this.clothingSize = clothingSize;
    }

    public void setGender(final String gender) {
        this.gender = gender;
    }

    public void setHobby(final String hobby) {
        this.hobby = hobby;
    }

    public void setHoliday(final String holiday) {
        this.holiday = holiday;
    }

    public void setHometownId(final int hometownId) {
        this.hometownId = hometownId;
    }

    public void setHometown(final String hometown) {
        this.hometown = hometown;
    }

    public void setImagePath(final String imagePath) {
        this.imagePath = imagePath;
    }

    public void setTopImageUrl(final String topImageUrl) {
        this.topImageUrl = topImageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLikeColor(final String likeColor) {
        this.likeColor = likeColor;
    }

    public void setMyFad(final String myFad) {
        this.myFad = myFad;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public void setOccupation(final String occupation) {
        this.occupation = occupation;
    }

    public void setResidenceId(final int residenceId) {
        this.residenceId = residenceId;
    }

    public void setResidence(final String residence) {
        this.residence = residence;
    }

    public void setRingSize(final String ringSize) {
        this.ringSize = ringSize;
    }

    public void setConstellation(final String constellation) {
        this.constellation = constellation;
    }

    public void setTransientBackgroundImageUrl(final String backgroundImageUrl) {
        this.transientBackgroundImageUrl = backgroundImageUrl;
    }

    public void setTransientImageUrl(final String imageUrl) {
        this.transientImageUrl = imageUrl;
    }

    public void setTelNumber(final String telephoneNumber) {
        this.telNumber = telephoneNumber;
    }

    public void setShoesSize(final String shoesSize) {
        this.shoesSize = shoesSize;
    }

    public void setIsOneBase(final boolean isOneBase) {
        this.isOneBase = isOneBase;
    }

    /**
     * Passing -1 makes getMood return the invisible mood instead of querying.
     */
    public void setMoodId(final long moodId) {
        this.moodId = moodId;
    }

    public void setHomeAnniversaryEventId(long homeAnniversaryEventId) {
        this.homeAnniversaryEventId = homeAnniversaryEventId;
    }

    public void setHomeAnniversaryStartAt(Date homeAnniversaryStartAt) {
        this.homeAnniversaryStartAt = homeAnniversaryStartAt;
    }

    public void setHomeAnniversaryOneBasedCount(boolean homeAnniversaryOneBasedCount) {
        this.homeAnniversaryOneBasedCount = homeAnniversaryOneBasedCount;
    }

    public boolean hasNickname() {
        // A whitespace-only nickname counts as present, since only null and "" are rejected.
        return (nickname != null && !nickname.equals(""));
    }

    public boolean hasTelNumber() {
        return (telNumber != null && !telNumber.equals(""));
    }

    public boolean hasTopImage() {
        return (topImageUrl != null && !topImageUrl.equals(""));
    }

    /**
     * @return 自身が男性の場合に true. 女性の場合は false.
     */
    public boolean isMale() {
        // Putting the constant first keeps a null gender from throwing. Null and any value other
        // than "M" both give false.
        return "M".equals(gender);
    }

    public boolean isProfileCard() {
        // Because getConstellation falls back to the birthday, a user with a gender and a birthday
        // but no stored constellation can still pass. That happens when ProfileHelper returns
        // non-empty text.
        return !TextUtils.isEmpty(getGender())
                && getBirthday() != null
                && !TextUtils.isEmpty(getConstellation());
    }

    public boolean hasHometown() {
        return hometownId > 0;
    }

    public boolean hasResidence() {
        return residenceId > 0;
    }

    public int getDefaultPrefecture() {
        return DEFAULT_PREFECTURE;
    }

    public int getArticleAreaListPosition(){
        // Shifts the 1-based residence id to a 0-based list position, so residenceId 1 gives 0.
        // With no residence set (0), this returns -1, so hasResidence is the check to make first.
        return residenceId - 1;
    }

    public void update(
            final Context context, final Date associatedDate
            , final SuccessListener<List<User>> successListener
            , final FailureListener failureListener) {
        // Sends this user together with associatedDate. A failure never reaches the parsing code
        // and is forwarded unchanged.
        ProfileRequest.getInstance(context).update(
                this
                , associatedDate
                , new SuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // Filled by the background Runnable and read by the UI Runnable.
                                // It depends on runInBackgroundThenUi running the second only
                                // after the first finishes.
                                final List<User> users = new ArrayList<>();
                                ThreadHelper.runInBackgroundThenUi(
                                        // Background, 非同期処理.
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // If parseProfile throws, addAll never runs. The
                                                    // listener then receives an empty list rather than
                                                    // an error.
                                                    users.addAll(UserParser.parseProfile(response));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        // UIThread
                                        , new Runnable() {
                                            @Override
                                            public void run() {
                                                // Called on every successful reply, including when
                                                // parsing produced nothing.
                                                successListener.onResponse(users);
                                            }
                                        }
                                );
                            }
                        }
                , new FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                failureListener.onErrorResponse(error);
                            }
                        }
        );
    }

    public void updatePartnerTel(
            final Context context
            , final SuccessListener<List<User>> successListener
            , final FailureListener failureListener) {
        // Same parse-then-deliver path as update, but sends only this user to
        // ProfileRequest.updatePartnerTel, with no date.
        ProfileRequest.getInstance(context).updatePartnerTel(
                this
                , new SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        final List<User> users = new ArrayList<>();
                        ThreadHelper.runInBackgroundThenUi(
                                // Background, 非同期処理.
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            users.addAll(UserParser.parseProfile(response));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // UIThread
                                , new Runnable() {
                                    @Override
                                    public void run() {
                                        successListener.onResponse(users);
                                    }
                                }
                        );
                    }
                }
                , new FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                }
        );
    }

    public static User findByIdentity(long identity) {
        final From from = new Select().from(User.class);
        // If several rows share the identity, ordering by CreatedAt descending makes executeSingle
        // return the newest one.
        return from.where("identity == ?", identity).orderBy("CreatedAt DESC").executeSingle();
    }

    /**
     * プロフィールの一覧取得.
     * 一覧(プロフィールに関する)情報を要求.
     */
    public static void getProfileList(
            final Context context
            , final SuccessListener<List<User>> successListener
            , final FailureListener failureListener) {

        // Fetches the profile and parses it with parseProfile. The refresh variant below uses
        // parseFirstProfile instead.
        ProfileRequest.getInstance(context).getProfile(
                new SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        final List<User> users = new ArrayList<>();
                        ThreadHelper.runInBackgroundThenUi(
                                // Background, 非同期処理.
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            users.addAll(UserParser.parseProfile(response));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                              // UIThread
                                ,new Runnable() {
                                    @Override
                                    public void run() {
                                        successListener.onResponse(users);
                                    }
                                }
                        );
                    }
                }
                , new FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                }
        );
    }

    public static void getRefreshProfileList(
            final Context context
            , final SuccessListener<List<User>> successListener
            , final FailureListener failureListener) {

        ProfileRequest.getInstance(context).getProfile(
                new SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Unlike the other request methods, parsing runs in an AsyncTask rather
                        // than through ThreadHelper. onPostExecute delivers the list on the UI
                        // thread.
                        new AsyncTask<Void, Void, List<User>>() {
                            @Override
                            protected List<User> doInBackground(Void... params) {
                                final List<User> users = new ArrayList<>();
                                try {
                                    // Uses parseFirstProfile, so the list holds whatever that
                                    // parser extracts, which may differ from getProfileList's
                                    // result for the same reply.
                                    users.addAll(UserParser.parseFirstProfile(response));
                                } catch (JSONException e) {
                                    // A parse error yields an empty list.
                                }
                                return users;
                            }

                            @Override
                            protected void onPostExecute(List<User> users) {
                                super.onPostExecute(users);
                                successListener.onResponse(users);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                , new FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                }
        );
    }

    /**
     * 星座の列挙型.
     * R.string.constellation_ohitsuji の ID と, 画像の ID を持つ.
     */
    public enum ConstellationType {
        /**
         * Each constant pairs the string resource that getConstellationType compares against with
         * a drawable for the profile card. Declaration order sets which constant wins a text
         * match.
         */
        OHITSUJI(R.string.constellation_ohitsuji, R.drawable.icon_profcard_aries),
        OUSHI(R.string.constellation_oushi, R.drawable.icon_profcard_taurus),
        FUTAGO(R.string.constellation_futago, R.drawable.icon_profcard_gemini),
        KANI(R.string.constellation_kani, R.drawable.icon_profcard_cancer),
        SHISHI(R.string.constellation_shishi, R.drawable.icon_profcard_leo),
        OTOME(R.string.constellation_otome, R.drawable.icon_profcard_virgo),
        TENBIN(R.string.constellation_tenbin, R.drawable.icon_profcard_libra),
        SASORI(R.string.constellation_sasori, R.drawable.icon_profcard_scorpio),
        ITE(R.string.constellation_ite, R.drawable.icon_profcard_sagittarius),
        YAGI(R.string.constellation_yagi, R.drawable.icon_profcard_capricorn),
        MIZUGAME(R.string.constellation_mizugame, R.drawable.icon_profcard_aquarius),
        UO(R.string.constellation_uo, R.drawable.icon_profcard_pisces);

        /**
         * A string resource id; getConstellationType resolves it with context.getString before
         * comparing.
         */
        private int mConstellationId;
        /**
         * A drawable resource id, returned by getImageId and not read elsewhere in this class.
         */
        private int mImageId;

        private ConstellationType(int constellationId, int imageId) {
            mConstellationId = constellationId;
            mImageId = imageId;
        }

        public int getConstellationId() {
            return mConstellationId;
        }

        public int getImageId() {
            return mImageId;
        }
    }
}

/*
 * Persists decoration themes in the DecorationThemes table through ActiveAndroid annotations. Each
 * row holds image URLs plus font, color and size settings for title, date and name text. Static
 * queries read rows back by identity, as all non-deleted rows in ResponseIndex order, or as one
 * random non-deleted row. get fetches themes through AnniversaryRequest, parses the JSON "data"
 * array with AnniversaryParser on a background thread, and hands the list or the error to the
 * caller's listeners on the UI thread. Text sizes are stored as given and scaled down only when
 * read.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.AnniversaryParser;
import jp.garrator.couples.request.AnniversaryRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DecorationThemes")
public class DecorationTheme extends Base {

    private static final String LOG_TAG = LogUtils.makeLogTag(DecorationTheme.class);
    /**
     * JSON key of the theme array that get reads from the server response.
     */
    private static final String DATA = "data";

    /**
     * thumbnail
     */
    @Column(name = "ThemeThumbnailUrl")
    private String themeThumbnailUrl;

    /**
     * frame
     */
    @Column(name = "FrameImageUrl")
    private String frameImageUrl;

    /**
     * タイトルテキスト
     */
    @Column(name = "TitleFontJa", onDelete = Column.ForeignKeyAction.CASCADE)
    private Font titleFontJa;
    /**
     * Each Font column here declares ON DELETE CASCADE, so deleting the referenced Font row also
     * deletes this theme row.
     */
    @Column(name = "TitleFontEn", onDelete = Column.ForeignKeyAction.CASCADE)
    private Font titleFontEn;
    /**
     * Kept as a string; this class never parses it into a color value.
     */
    @Column(name = "TitleTextColor")
    private String titleTextColor;
    /**
     * Stored as set; getTitleTextSize divides it by 3, while the date and name sizes are divided
     * by 2.
     */
    @Column(name = "TitleTextSize")
    private int titleTextSize;

    /**
     * 日付テキスト
     */
    @Column(name = "DateFontJa", onDelete = Column.ForeignKeyAction.CASCADE)
    private Font dateFontJa;
    @Column(name = "DateFontEn", onDelete = Column.ForeignKeyAction.CASCADE)
    private Font dateFontEn;
    @Column(name = "DateTextColor")
    private String dateTextColor;
    @Column(name = "DateTextSize")
    private int dateTextSize;

    /**
     * 名前テキスト
     */
    @Column(name = "NameFontJa", onDelete = Column.ForeignKeyAction.CASCADE)
    private Font nameFontJa;
    @Column(name = "NameFontEn", onDelete = Column.ForeignKeyAction.CASCADE)
    private Font nameFontEn;
    @Column(name = "NameTextColor")
    private String nameTextColor;
    @Column(name = "NameTextSize")
    private int nameTextSize;
    @Column(name = "NameCenterIconUrl")
    private String nameCenterIconUrl;

    /**
     * Sort key for findAll, which lists themes by ascending ResponseIndex. Only setResponseIndex
     * writes it here, and it has no getter.
     */
    @Column(name = "ResponseIndex")
    private int responseIndex;

    public String getThemeThumbnailUrl() {
        return themeThumbnailUrl;
    }

    public String getFrameImageUrl() {
        return frameImageUrl;
    }

    public Font getTitleFontJa() {
        return titleFontJa;
    }

    public Font getTitleFontEn() {
        return titleFontEn;
    }

    public String getTitleTextColor() {
        return titleTextColor;
    }

    /**
     * Integer division truncates: a stored 40 reads back as 13, so setTitleTextSize(x) followed by
     * this getter does not return x.
     */
    public int getTitleTextSize() {
        return titleTextSize / 3;
    }

    public Font getDateFontJa() {
        return dateFontJa;
    }

    public Font getDateFontEn() {
        return dateFontEn;
    }

    public String getDateTextColor() {
        return dateTextColor;
    }

    /**
     * Halved with truncation, so a stored 25 reads back as 12.
     */
    public int getDateTextSize() {
        return dateTextSize / 2;
    }

    public Font getNameFontJa() {
        return nameFontJa;
    }

    public Font getNameFontEn() {
        return nameFontEn;
    }

    public String getNameTextColor() {
        return nameTextColor;
    }

    /**
     * Halved like the date size, so a stored 30 reads back as 15.
     */
    public int getNameTextSize() {
        return nameTextSize / 2;
    }

    public String getNameCenterIconUrl() {
        return nameCenterIconUrl;
    }

    public void setThemeThumbnailUrl(String themeThumbnailUrl) {
        this.themeThumbnailUrl = themeThumbnailUrl;
    }

    public void setFrameImageUrl(String frameImageUrl) {
        this.frameImageUrl = frameImageUrl;
    }

    public void setTitleFontJa(Font titleFontJa) {
        this.titleFontJa = titleFontJa;
    }

    public void setTitleFontEn(Font titleFontEn) {
        this.titleFontEn = titleFontEn;
    }

    public void setTitleTextColor(String titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public void setTitleTextSize(int titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public void setDateFontJa(Font dateFontJa) {
        this.dateFontJa = dateFontJa;
    }

    public void setDateFontEn(Font dateFontEn) {
        this.dateFontEn = dateFontEn;
    }

    public void setDateTextColor(String dateTextColor) {
        this.dateTextColor = dateTextColor;
    }

    public void setDateTextSize(int dateTextSize) {
        this.dateTextSize = dateTextSize;
    }

    public void setNameFontJa(Font nameFontJa) {
        this.nameFontJa = nameFontJa;
    }

    public void setNameFontEn(Font nameFontEn) {
        this.nameFontEn = nameFontEn;
    }

    public void setNameTextColor(String nameTextColor) {
        this.nameTextColor = nameTextColor;
    }

    public void setNameTextSize(int nameTextSize) {
        this.nameTextSize = nameTextSize;
    }

    public void setNameCenterIconUrl(String nameCenterIconUrl) {
        this.nameCenterIconUrl = nameCenterIconUrl;
    }

    public void setResponseIndex(int responseIndex) {
        this.responseIndex = responseIndex;
    }

    /**
     * Matches on Identity alone, so unlike findAll it can return a row flagged as deleted;
     * executeSingle yields at most one row.
     */
    public static DecorationTheme findByIdentity(long identity) {
        return new Select()
                .from(DecorationTheme.class)
                .where("Identity == ?", identity)
                .executeSingle();
    }

    /**
     * Keeps only rows with IsDeleted = 0 and sorts them by ResponseIndex ascending, which
     * preserves the order set through setResponseIndex.
     */
    public static List<DecorationTheme> findAll() {
        List<DecorationTheme> decorationThemes = new Select()
                .from(DecorationTheme.class)
                .where("IsDeleted = ?", 0)
                .orderBy("ResponseIndex ASC")
                .execute();

        return decorationThemes;
    }

    /**
     * SQLite ORDER BY RANDOM() shuffles the non-deleted rows and executeSingle takes the first, so
     * successive calls can return different themes.
     */
    public static DecorationTheme findRandomDecorationTheme() {
        return new Select()
                .from(DecorationTheme.class)
                .where("IsDeleted = ?", 0)
                .orderBy("RANDOM()")
                .executeSingle();
    }

    /**
     * Runs the full findAll query just to test for emptiness, so rows flagged as deleted do not
     * count as existing.
     */
    public static boolean existsInLocal() {
        List<DecorationTheme> themes = findAll();
        return !themes.isEmpty();
    }

    /**
     * Parsing runs off the UI thread and the result is delivered on the UI thread. If the response
     * has no "data" array, failureListener gets the JSONException, also on the UI thread.
     */
    public static void get(Context context, final RequestListener.SuccessListener<List<DecorationTheme>> successListener,
            final RequestListener.FailureListener failureListener) {
        // A request failure skips parsing entirely and reaches failureListener with the original
        // CouplesError through the second callback.
        AnniversaryRequest.getInstance(context).getDecorationThemes(new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                ThreadHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A missing or non-array "data" key throws here before runOnUi is
                            // scheduled, so successListener is not called in that case.
                            final List<DecorationTheme> decorationThemes = AnniversaryParser.parse(response.getJSONArray(DATA));
                            ThreadHelper.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    successListener.onResponse(decorationThemes);
                                }
                            });
                        } catch (final JSONException e) {
                            // Logs the trace, then wraps the exception in a CouplesError so
                            // callers receive one error type for both network and parse failures.
                            e.printStackTrace();
                            ThreadHelper.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    failureListener.onErrorResponse(new CouplesError(e));
                                }
                            });
                        }
                    }
                });
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }
}

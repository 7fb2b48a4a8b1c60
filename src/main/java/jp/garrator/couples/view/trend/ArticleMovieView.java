/*
 * Movie article cell showing the start date as a day number and English weekday, plus a start~end
 * period line. Both date views are tinted from the start date and holiday flag. setArticle uses
 * views looked up in setLayout and expects non-null start and end dates. setLeftDateVisibility
 * lets a caller hide the left date block.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.util.DateUtils;

/**
 * 映画コンテンツ用のView。
 *
 */
public class ArticleMovieView extends AbstractArticleView {

    private TextView mDateView;
    private TextView mDayOfWeekView;
    private LinearLayout mDateLayout;
    private TextView mPeriodView;

    public ArticleMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArticleMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleMovieView(Context context) {
        super(context);
    }

    @Override
    int getLayoutResId() {
		return R.layout.article_movie;
	}

    @Override
    protected void setLayout(Context context) {
        super.setLayout(context);

        mDateView = (TextView) findViewById(R.id.trend_movie_date);
        mDayOfWeekView = (TextView) findViewById(R.id.trend_movie_day_of_week);
        mDateLayout = (LinearLayout) findViewById(R.id.trend_movie_date_linear_layout);
        mPeriodView = (TextView) findViewById(R.id.trend_movie_period);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
        mDateView.setText(CalendarHelper.getStringFromDate(article.getStartAt(), "d"));
        // Locale.US keeps the weekday an English abbreviation such as "Mon" whatever the device
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.US);
        mDayOfWeekView.setText(sdf.format(article.getStartAt()));

        // getWeekTextColor yields a color resource id, resolved here and applied to both date
        // views.
        int color = DateUtils.getWeekTextColor(article.getStartAt(), article.isHoliday());
        mDateView.setTextColor(getResources().getColor(color));
        mDayOfWeekView.setTextColor(getResources().getColor(color));

        // 期間の表示
        StringBuffer period = new StringBuffer();
        Calendar calender = Calendar.getInstance();
		calender.setTime(article.getStartAt());
		// The start year is kept so it can be compared with the end date after the same Calendar
		// is reset to it.
		int beforeYear = calender.get(Calendar.YEAR);
		// 開始日
        period.append(DateUtils.getYearMonthDayWeek(article.getStartAt().getTime()));
        // The "~" is always appended; an end time of 0 epoch milliseconds counts as no end date
        // and leaves the period ending here.
        period.append("~");
        // 終了日が0の場合は終了日を表示しない
        if(article.getEndAt().getTime() != 0) {
	        // 違う年の場合は年号を表示する
			calender.setTime(article.getEndAt());
			int afterYear = calender.get(Calendar.YEAR);
	        // The end date shows its year only when it falls in a later year than the start; e.g.
	        // start year Y and end year Y+1 use getYearMonthDayWeek, while an equal or earlier
	        // year uses getMonthDayWeek.
	        if (beforeYear < afterYear) {
	        	period.append(DateUtils.getYearMonthDayWeek(article.getEndAt().getTime()));
	        } else {
	        	period.append(DateUtils.getMonthDayWeek(getContext(), article.getEndAt().getTime()));
	        }
        }
        mPeriodView.setText(period.toString());
	}

    /**
     * 左側の日付を表示するレイアウトの表示非表示を変える。
     *
     * @param visibility 表示状態
     */
    public void setLeftDateVisibility(int visibility) {
        mDateLayout.setVisibility(visibility);
    }

    @Override
    int getFeatureIconSize() {
        return 0;
    }

    @Override
    int getFeatureLogoSize() {
        return 0;
    }
}

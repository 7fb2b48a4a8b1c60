/*
 * Shows an event article with a date badge (day of month and weekday, coloured by DateUtils using
 * the holiday flag) and a text period line. The base class binds the rest of the card; this view
 * only adds the date fields after that.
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

public class ArticleEventView extends AbstractArticleView {
    private TextView mDateView;
    private TextView mDayOfWeekView;
    private TextView mPeriodView;

    private LinearLayout mDateLayout;

    public ArticleEventView(Context context) {
        super(context);
    }

    public ArticleEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    int getLayoutResId() {
        return R.layout.article_event;
    }

    /**
     * This layout uses size 0 for both the feature icon and the logo.
     */
    @Override
    int getFeatureIconSize() {
        return 0;
    }

    @Override
    int getFeatureLogoSize() {
        return 0;
    }

    @Override
    protected void setLayout(Context context) {
        super.setLayout(context);
        mDateView = (TextView) this.findViewById(R.id.trend_event_date);
        mDayOfWeekView = (TextView) this.findViewById(R.id.trend_event_day_of_week);

        mDateLayout = (LinearLayout) this.findViewById(R.id.trend_event_date_linear_layout);

        mPeriodView = (TextView) this.findViewById(R.id.trend_event_period);
    }

    public void setArticle(Article article) {
        super.setArticle(article);
        // The "d" pattern gives the day of month without zero padding.
        mDateView.setText( CalendarHelper.getStringFromDate(article.getStartAt(), "d") );
        // A fixed US locale gives English weekday abbreviations such as "Mon" whatever the device
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.US);
        mDayOfWeekView.setText(sdf.format(article.getStartAt()));

        int weekColor = DateUtils.getWeekTextColor(article.getStartAt(), article.isHoliday());
        mDateView.setTextColor(getResources().getColor(weekColor));
        mDayOfWeekView.setTextColor(getResources().getColor(weekColor));

        StringBuffer period = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(article.getStartAt());
        int startAtYear = cal.get(Calendar.YEAR);

        period.append(DateUtils.getYearMonthDayWeek(article.getStartAt().getTime()));
        period.append("~");
        // An end time of 0 ms counts as no end date, so the period stays "start~".
        if (article.getEndAt().getTime() != 0) {
            cal.setTime(article.getEndAt());
            int endAtYear = cal.get(Calendar.YEAR);
            // The end shows its year only when it falls in a later year than the start; otherwise
            // the shorter month-day form is used.
            if (startAtYear < endAtYear) {
                period.append(DateUtils.getYearMonthDayWeek(article.getEndAt().getTime()));
            } else {
                period.append(DateUtils.getMonthDayWeek(getContext(), article.getEndAt().getTime()));
            }
        }
        mPeriodView.setText(period.toString());
    }

    public void setLeftDateVisibility(int visibility) {
        mDateLayout.setVisibility(visibility);
    }

}

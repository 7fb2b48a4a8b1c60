/*
 * A calendar pager that stops leftward swipes while maxDate is no later than the first month. When
 * maxDate falls in a later year, or in a later month of a non-later year, both touch handlers
 * simply defer to InfiniteViewPager. Otherwise onInterceptTouchEvent records the down X, and both
 * handlers refuse move events, plus up events in onTouchEvent, that travel left from that point.
 * setMaxDate and setFirstMonthTime must both be called before touches arrive, because both values
 * are dereferenced on every event.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;

import hirondelle.date4j.DateTime;

import jp.garrator.couples.ui.calendar.com.InfiniteViewPager;

public class HistoryCalenderViewPager extends InfiniteViewPager {

    /**
     * タッチしたタイミングのX座標を保持
     */
    private float downX;

    /**
     * スワイプできる最大の日付
     */
    private DateTime maxDate;

    /**
     * カレンダーViewへの最初の引数
     */
    private Time mFirstMonthTime;

    /**
     * オブジェクト生成時に利用される。
     * @param context コンテキスト
     */
    public HistoryCalenderViewPager(Context context) {
        super(context);
    }

    /**
     * オブジェクト生成時に利用される。
     *
     * @param context コンテキスト
     * @param attrs   アトリビュート
     */
    public HistoryCalenderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 最大の日付を指定する
     *
     * @param maxDate 最大の日付
     */
    public void setMaxDate(DateTime maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * 登録されている最大の日付を返す
     *
     * @return 最大の日付
     */
    public DateTime getMaxDate() {
        return maxDate;
    }

    /**
     * カレンダーViewへ最初の月の引数を渡す
     * @param firstMonthTime 最初の月
     */
    public void setFirstMonthTime(Time firstMonthTime) {
        mFirstMonthTime = firstMonthTime;
    }

    /**
     * カレンダーViewへ最初の月の引数を改めて引っ張ってくる
     * @return 最初の月
     */
    public Time getFirstMonthTime() {
        return mFirstMonthTime;
    }

    /**
     * タッチイベントを横取りするか否かを返す
     *
     * @param motionEvent イベント
     * @return true...横取りする
     */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // date4j months count from 1 and Time.month from 0, so getMonth() - 1 puts both on the
        // 0-based scale; for example, a first month of March (2) with maxDate in April (4 - 1 = 3)
        // is unrestricted, while maxDate in March (3 - 1 = 2) is restricted.
        if (getMaxDate().getYear() > getFirstMonthTime().year) {
            // 最大の日付が最初の月より後の年なら制限しない
            return super.onInterceptTouchEvent(motionEvent);
        } else if (getMaxDate().getMonth() - 1 > getFirstMonthTime().month) {
            // 先月は存在する場合は許可
            return super.onInterceptTouchEvent(motionEvent);
        }

        // それ以外は左方向へのスワイプを止める
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // 押したときのX座標を保持
            downX = motionEvent.getX();
        } else if (MotionEvent.ACTION_MOVE == motionEvent.getAction()) {
            // Returning false keeps the pager from taking the gesture away from its children.
            if (isLeftSwipe(downX, motionEvent.getX())) {
                // LEFT方向にスワイプされている場合は処理を横取りさせない
                return false;
            } else {
                return super.onInterceptTouchEvent(motionEvent);
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    /**
     * タッチイベントを処理するか否かを返す
     *
     * @param motionEvent イベント
     * @return true...タッチイベントを処理する
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Same two unrestricted cases as onInterceptTouchEvent.
        if (getMaxDate().getYear() > getFirstMonthTime().year) {
            // 最大の日付が最初の月より後の年なら制限しない
            return super.onTouchEvent(motionEvent);
        } else if (getMaxDate().getMonth() - 1 > getFirstMonthTime().month) {
            // 先月は存在する場合は許可
            return super.onTouchEvent(motionEvent);
        }

        // それ以外は左方向へのスワイプを止める
        if (MotionEvent.ACTION_MOVE == motionEvent.getAction()) {
            // Returning false drops the move, so the pager does not scroll for it.
            if (isLeftSwipe(downX, motionEvent.getX())) {
                // LEFT方向にスワイプされている場合は処理しない
                return false;
            } else {
                return super.onTouchEvent(motionEvent);
            }
        } else if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
            // Blocking the up event too keeps a leftward gesture from finishing its page change.
            if (isLeftSwipe(downX, motionEvent.getX())) {
                // LEFT方向にスワイプされている場合は処理しない
                return false;
            } else {
                // 逆方向の場合は通常どおり処理する
                return super.onTouchEvent(motionEvent);
            }
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * 引数の範囲が左方向のスワイプかどうか
     * @param beforeX 開始x座標
     * @param afterX 終了x座標
     * @return true...左に移動されている false...その他の移動
     */
    private boolean isLeftSwipe(float beforeX, float afterX) {
        // A zero difference also counts as left, e.g. down at 200 and now at 200 gives 0, so a
        // move with no horizontal travel is refused too.
        if (beforeX - afterX >= 0) {
            // LEFT方向にスワイプされているので0以上の値になる
            return true;
        }
        return false;
    }

    /**
     * 引数の範囲が右方向のスワイプかどうか
     * @param beforeX 開始x座標
     * @param afterX 終了x座標
     * @return true...右に移動されている false...その他の移動
     */
    private boolean isRightSwipe(float beforeX, float afterX) {
        // A zero difference counts as right as well, so a point with no horizontal travel
        // satisfies both this and isLeftSwipe.
        if (beforeX - afterX <= 0) {
            // RIGHT方向にスワイプされているので0以下になる
            return true;
        }
        return false;
    }
}

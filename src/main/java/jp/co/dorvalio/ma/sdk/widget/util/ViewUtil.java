package jp.co.dorvalio.ma.sdk.widget.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * このクラスは、View に対する汎用的な操作を提供します。
 */
public class ViewUtil {

    /**
     * このクラスのコンストラクタです。
     */
    private ViewUtil() {
    }

    /**
     * 親の ScrollView が存在する場合は取得し、ない場合は null を返します。<br>
     * 
     * @param targetView 対象の View
     * @return 親の ScrollView
     */
    public static ScrollView getParentScrollView(final View targetView) {
        // Stays null when no ancestor is a ScrollView, so callers get null in that case.
        ScrollView result = null;

        // 親をすべて走査して ScrollView を探す
        ViewParent parent = targetView.getParent();
        // Walks up until getParent() returns null at the root; the nearest ScrollView ancestor
        // wins, so outer ScrollViews are never returned.
        while (parent != null) {
            if (parent instanceof ScrollView) {
                // ScrollView が見つかった場合
                result = (ScrollView) parent;
                break;
            } else {
                // ScrollView が見つからなかった場合
                parent = parent.getParent();
            }
        }
        return result;
    }

    /**
     * 対象の {@link View} が、親の {@link ScrollView} に含まれているかを返します。<br>
     * 
     * <strong> 指定された {@link View} が親の {@link ScrollView} 内に少しでも表示されている場合は true を返します。 </strong>
     * 
     * @param parent 親の ScrollView。
     * @param child 対象の View
     * @return true の場合は、View の領域の一部が少しでも表示されていることを表します。
     */
    public static boolean inScrollBounds(final ScrollView parent, final View child) {
        // A percent of 0 means any visible pixel counts.
        return inScrollBounds(parent, child, 0);
    }

    /**
     * 対象の {@link View} が、親の {@link ScrollView} に含まれているかを返します。<br>
     * 範囲指定をした場合、引数 inOutPercent が 0 から 50 の範囲内で設定されていれば、 View の高さの一定の割合が表示されているかを判定します。
     * <ul>
     * <li>0 に設定すると、 View の領域の一部が少しでも表示されていることを判定します。</li>
     * <li>50 に設定すると、 View の領域の半分以上が表示されていることを判定します。</li>
     * </ul>
     * 
     * @param parent 親の ScrollView。
     * @param child 対象の View
     * @param inOutPercent 範囲指定(0から50までの範囲内で指定します。範囲外の値が設定されると、範囲指定は無視されます。)
     * @return true の場合は、指定された範囲内に View が含まれていることを表します。
     */
    public static boolean inScrollBounds(final ScrollView parent, final View child,
            final int inOutPercent) {
        boolean result = false;
        // A null parent or child always yields false.
        if ((parent != null) && (child != null)) {
            // 子コンポーネントの Rect を取得
            Rect childBounds = new Rect();
            child.getHitRect(childBounds);

            // Values outside 0 to 50 skip the shrinking, so the full hit rect is tested, the same
            // as 0.
            if ((inOutPercent >= 0) && (inOutPercent <= 50)) {
                // 範囲指定された場合
                int offset = (int) ((childBounds.height()) * (inOutPercent / 100.0));
                childBounds.top = childBounds.top + offset;
                childBounds.bottom = childBounds.bottom - offset;

                // 上下が逆転する場合はさらに調整
                if (childBounds.top >= childBounds.bottom) {
                    // With 50 on an even height top equals bottom, and rounding can cross them;
                    // swapping and widening by 1 keeps a band 2 pixels tall around the centre.
                    int temp = childBounds.top;
                    childBounds.top = childBounds.bottom;
                    childBounds.bottom = temp;

                    childBounds.top = childBounds.top - 1;
                    childBounds.bottom = childBounds.bottom + 1;
                }
            }

            // 親 ScrollView の Bounds を計算
            Rect parentBounds = new Rect(parent.getScrollX(), parent.getScrollY(), (parent
                    .getScrollX() + parent.getWidth()), (parent.getScrollY() + parent.getHeight()));

            // 交差判定
            result = Rect.intersects(parentBounds, childBounds);
        }

        // The viewport is taken as scroll offset plus the ScrollView's size.
        return result;
    }
}

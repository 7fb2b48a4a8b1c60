/*
 * Builds a blank full-width View whose height comes from a dimension resource, for use as a list
 * footer spacer.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AbsListView;

public class HistoryUiHelper {

    public static View makeFooter(Context context, Resources resources, int id) {
        View space = new View(context);
        space.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)resources.getDimension(id)));
        return space;
    }

}

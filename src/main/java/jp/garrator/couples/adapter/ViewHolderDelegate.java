/*
 * Groups four package-visible view references for one row and has no behavior.
 */
package jp.garrator.couples.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderDelegate {
    TextView day;
    View notToday;
    ImageView today;
    TextView lastDate;
}

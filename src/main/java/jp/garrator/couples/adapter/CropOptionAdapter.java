/*
 * Binds a list of CropOption entries to rows of item_crop_option, each showing the option's icon
 * and title, and reuses rows that the list view hands back.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.garrator.couples.R;
import jp.garrator.couples.model.CropOption;

/**
 * 画像の切り抜きに使えるアプリの一覧 (アイコンとアプリ名)
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

    /**
     * Looked up once from the constructor's context, so each getView call can inflate a row
     * without fetching the inflater again.
     */
    private final LayoutInflater mInflater;

    public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
        super(context, R.layout.item_crop_option, options);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no recycled row to reuse, so a new one is inflated;
        // parent supplies the layout params, but attachToRoot is false because the list adds the
        // row itself.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_crop_option, parent, false);
        }
        CropOption option = getItem(position);
        ((ImageView) convertView.findViewById(R.id.item_crop_option_icon)).setImageDrawable(option.icon);
        ((TextView) convertView.findViewById(R.id.item_crop_option_name)).setText(option.title);
        return convertView;
    }
}

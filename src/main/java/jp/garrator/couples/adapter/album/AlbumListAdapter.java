/*
 * Binds a list of albums to rows, one row per album, each showing a cover photo, a creation date
 * and a title with a photo count. Callers replace the whole contents through addAll, which clears
 * the adapter before adding, then getView reads each album from the adapter's own storage. Each
 * call to getView inflates a new row from item_album_list.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Photo;

public class AlbumListAdapter extends ArrayAdapter<Album> {
	private Context mContext;

	private LayoutInflater mLayoutInflater;

	private Date mPreviousDate;

	public AlbumListAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;

		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.DATE, -1);
		mPreviousDate = calendar.getTime();
	}

	/**
	 * Takes a List, so a call with a List picks this overload over ArrayAdapter's
	 * addAll(Collection) and replaces the contents instead of appending.
	 */
	public void addAll(List<Album> albums) {
		clear();
		for (Album album : albums) {
			super.add(album);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Album album = getItem(position);

		final View view = mLayoutInflater.inflate(R.layout.item_album_list,
				parent, false);

		ImageView image = (ImageView) view.findViewById(R.id.album_image);
		TextView title = (TextView) view.findViewById(R.id.album_title);
		TextView date = (TextView) view.findViewById(R.id.album_date);

		// With no cover photo no image load starts, and the image view keeps whatever the inflated
		// layout gives it.
		Photo photo = album.getCoverPhoto();
		if (photo != null) {
			// Requests a 444 x 576 variant of the cover image; the colour placeholder shows while
			// loading and the drawable placeholder on failure.
			String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 444, 576);
			Glide.with(mContext)
			     .load(url)
			     .placeholder(R.color.image_placeholder)
			     .error(R.drawable.image_placeholder)
			     .centerCrop()
			     .into(image);
		}

		Date createdAt = album.getCreatedAt();
		if (createdAt != null) {
			String dateStr = CalendarHelper.getStringFromDate(createdAt,
					mContext.getString(R.string.date_yyyy_m_d_format));
			date.setText(dateStr);
		}

		// A null photo list counts as zero, so an album titled "Trip" with no list shows "Trip
		// (0)" and one with 12 photos shows "Trip (12)".
		int photoCount = 0;

		if (album.photos() != null) {
			photoCount = album.photos().size();
		}
		title.setText(album.getTitle() + " (" + photoCount + ")");

		return view;
	}

	class ViewHolder {
		ImageView image;
		TextView title;
		TextView date;
		ImageView newImage;
	}
}

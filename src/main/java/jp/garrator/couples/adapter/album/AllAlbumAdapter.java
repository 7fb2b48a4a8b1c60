/*
 * Renders albums as grid cells whose height is the display width divided by a column count that
 * the host sets through setNumColumns. The album type picks one of four layouts: a sample album
 * built from local sample photos, an "add album" button, a hidden empty slot, and a normal album
 * with cover, date, photo count and a "new" badge. Cells are recycled through a ViewHolder stored
 * in the view tag, so every branch sets the visibility of each child it relies on. The badge
 * compares an album's creation time with a moment one day before the adapter was built.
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
import jp.garrator.couples.ui.album.AlbumFragment;
import jp.garrator.couples.util.Utils;

public class AllAlbumAdapter extends ArrayAdapter<Album> {

  private Context mContext;

  private LayoutInflater mLayoutInflater;

  /**
   * Must be set to a positive value before the first getView, since the cell height divides by it.
   */
  private int mNumColumns;

  /**
   * Fixed when the adapter is built, so an adapter kept for days still compares against that first
   * moment.
   */
  private Date mPreviousDate;

  public AllAlbumAdapter(Context context, int resource) {
    super(context, resource);
    this.mContext = context;
    mLayoutInflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    calendar.add(Calendar.DATE, -1);
    mPreviousDate = calendar.getTime();
  }

  /**
   * Takes a List, so calls with a List reach this overload and replace the contents instead of
   * appending.
   */
  public void addAll(List<Album> albums) {
    clear();
    for (Album album : albums) {
      super.add(album);
    }
    notifyDataSetChanged();
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    Album album = getItem(position);
    ViewHolder holder;

    // Only a freshly inflated cell looks up its children; a recycled one reuses the holder stored
    // in its tag.
    if (convertView == null) {
      convertView = mLayoutInflater.inflate(R.layout.item_all_album, parent, false);
      holder = new ViewHolder();
      holder.content = convertView.findViewById(R.id.album_content);
      holder.albumImage = (ImageView) convertView.findViewById(R.id.album_image);
      holder.albumTitle = (TextView) convertView.findViewById(R.id.album_title);
      holder.albumDate = (TextView) convertView.findViewById(R.id.album_date);
      holder.newImage = (ImageView) convertView.findViewById(R.id.album_new);
      holder.photoCountContainer = convertView.findViewById(R.id.photo_count_container);
      holder.photoCount = (TextView) convertView.findViewById(R.id.photo_count);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // Set on every bind, e.g. a width of 1080 with 3 columns gives a 360 px tall cell.
    convertView.getLayoutParams().height = Utils.getDispWidth(getContext()) / mNumColumns;

    String url = null;
    switch (album.getType()) {
      // The sample album takes its cover from the first local sample photo and its count from the
      // number of sample photos, and shows today's date.
      case AlbumFragment.SAMPLE_ALBUM_TYPE: // sample album
        holder.content.setVisibility(View.VISIBLE);
        holder.albumTitle.setVisibility(View.VISIBLE);
        holder.albumDate.setVisibility(View.VISIBLE);
        holder.newImage.setVisibility(View.VISIBLE);
        holder.photoCountContainer.setVisibility(View.VISIBLE);
        holder.photoCount.setVisibility(View.VISIBLE);

        List<Photo> photos = Photo.getSamplePhotos(getContext());

        int photo_count = photos.size();
        holder.photoCount.setText(Integer.toString(photo_count));

        Glide.with(mContext)
             .load(photos.get(0).getImageUrl())
             .centerCrop()
             .into(holder.albumImage);

        holder.albumTitle.setText(mContext.getString(R.string.sample_album));

        Date createdAt = new Date();
        if (createdAt != null) {
          String dateStr = CalendarHelper.getStringFromDate(createdAt,
                  mContext.getString(R.string.date_yyyy_m_d_format));
          holder.albumDate.setText(dateStr);
        }

        holder.newImage.setVisibility(View.GONE);
        break;
      // Only the button image stays visible; text, badge and count are hidden.
      case AlbumFragment.ADD_ALBUM_EMPTY: // "add album" button
        holder.content.setVisibility(View.VISIBLE);
        holder.albumTitle.setVisibility(View.GONE);
        holder.albumDate.setVisibility(View.GONE);
        holder.newImage.setVisibility(View.GONE);
        holder.photoCountContainer.setVisibility(View.GONE);
        holder.photoCount.setVisibility(View.GONE);

        Glide.with(mContext)
             .load(R.drawable.btn_addalbum)
             .centerCrop()
             .into(holder.albumImage);

        break;
      // Only the outer container is hidden; the other cases reset each child when the cell is
      // reused.
      case AlbumFragment.ALBUM_EMPTY:
        holder.content.setVisibility(View.GONE);
        break;
      // A normal album gets its cover, count, date and badge from the album itself.
      default:
        holder.content.setVisibility(View.VISIBLE);
        holder.albumTitle.setVisibility(View.VISIBLE);
        holder.albumDate.setVisibility(View.VISIBLE);
        holder.newImage.setVisibility(View.VISIBLE);
        holder.photoCountContainer.setVisibility(View.VISIBLE);
        holder.photoCount.setVisibility(View.VISIBLE);

        url = album.getCoverImageUrl();
        if (url != null) {
          // Asks for a 444 x 576 variant of the cover.
          url = UrlHelper.Image.getUrlWithoutCdn(url, 444, 576);

          Glide.with(mContext)
               .load(url)
               .error(R.drawable.image_placeholder)
               .centerCrop()
               .into(holder.albumImage);
        } else {
          // Without a cover, the pending load is cleared and the image emptied so a recycled cell
          // does not show the previous album's cover.
          Glide.clear(holder.albumImage);
          holder.albumImage.setImageDrawable(null);
        }

        int photoCnt = album.getPhotosCount();
        holder.photoCount.setText(Integer.toString(photoCnt));

        Date cAt = album.getCreatedAt();
        Date albumDate = album.getAlbumDate();

        // The displayed date is the album date, while the badge uses the creation time; without an
        // album date both the text and the badge are cleared.
        if (albumDate != null) {
          String dateStr = CalendarHelper.getStringFromDate(albumDate,
                  mContext.getString(R.string.date_yyyy_m_d_format));

          holder.albumDate.setText(dateStr);

          if (!album.isReference()) {
            // Date.compareTo returns 1 only when the creation time is later, so an album created 2
            // hours ago gets the badge and one from 3 days ago does not.
            if (cAt.compareTo(mPreviousDate) == 1) { // new
              holder.newImage.setVisibility(View.VISIBLE);
            } else { // old
              holder.newImage.setVisibility(View.GONE);
            }
          } else { // sample
            // Reference albums never show the badge.
            holder.newImage.setVisibility(View.GONE);
          }
        } else {
          holder.albumDate.setText("");
          holder.newImage.setVisibility(View.GONE);
        }

        holder.albumTitle.setText(album.getTitle());

        break;
    }

    return convertView;
  }

  public void setNumColumns(int numColumns) {
    this.mNumColumns = numColumns;
  }

  class ViewHolder {
    View content;
    ImageView albumImage;
    TextView albumTitle;
    TextView albumDate;
    ImageView newImage;
    View photoCountContainer;
    TextView photoCount;
  }
}

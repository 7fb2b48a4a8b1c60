/*
 * Pages through a list of banners, one ImageView per page with its image loaded by Glide. A tap on
 * the image reports the page position to an optional listener registered through
 * setOnBannerItemClickListener.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Banner;

public class BannerPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<Banner> mBanners;
    private LayoutInflater mInflater;
    private OnBannerItemClickListener mOnBannerItemClickListener;

    public BannerPagerAdapter(Context context, List<Banner> banners) {
        mBanners = banners;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = mInflater.inflate(R.layout.item_banner, null);
        ImageView imageBanner = (ImageView) view.findViewById(R.id.item_banner_image);

        Banner banner = mBanners.get(position);
        Glide.with(mContext).load(banner.getImageUrl()).into(imageBanner);

        imageBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional and read at click time, so one set after the pages were
                // built still receives clicks.
                if (mOnBannerItemClickListener != null) {
                    mOnBannerItemClickListener.onItemClick(position);

                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        // Reads the caller's list directly. If that list changes, the pager must be told through
        // notifyDataSetChanged.
        return mBanners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener onBannerItemClickListener) {
        mOnBannerItemClickListener = onBannerItemClickListener;
    }

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }
}

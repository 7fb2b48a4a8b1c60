/*
 * Shows a swipeable set of shop banners built from a flat list of alternating image URLs and
 * targets. setUrls turns that list into Banner objects and refreshes the pager. instantiateItem
 * inflates a page, loads its image with Glide, reports the image's height-to-width ratio to the
 * listener, and opens the stamp shop detail screen for the banner's target when tapped.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Banner;
import jp.garrator.couples.ui.talk.BaseStampShopDetailActivity;

public class ShopBannerPagerAdapter extends PagerAdapter {

    private List<Banner> mBanners = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    /**
     * Optional; called with the height-to-width ratio of each banner bitmap Glide delivers.
     */
    private OnImageLoadedListener listener;

    public interface OnImageLoadedListener {
        void OnImageLoaded(double ratio);
    }

    public ShopBannerPagerAdapter(Context context, LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
        mContext = context;
    }

    public void setListener(OnImageLoadedListener listener) {
        this.listener = listener;
    }

    public void setUrls(List<String> strings) {
        this.mBanners = urlsToBanners(strings);
        notifyDataSetChanged();
    }

    // the list alternates image URL and target
    public List<Banner> urlsToBanners(List<String> strings) {
        // Elements are taken in pairs, so ["a.png", "12", "b.png", "34"] yields two banners. The
        // list must have even length, because an odd last element makes get(i + 1) throw
        // IndexOutOfBoundsException.
        List<Banner> banners = new ArrayList<>();
        for (int i = 0; i < strings.size(); i += 2) {
            Banner banner = new Banner();
            banner.setImageUrl(strings.get(i));
            banner.setTarget(strings.get(i + 1));
            banners.add(banner);
        }
        return banners;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LinearLayout linearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.header_stamp_shop, null);

        ImageView imageView = (ImageView) linearLayout.findViewById(R.id.header_stamp_shop_image);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        Glide.with(mContext).load(mBanners.get(position).getImageUrl()).asBitmap().dontAnimate().thumbnail(.3f).into(new BitmapImageViewTarget(imageView) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                getView().setImageBitmap(resource);

                // Height divided by width, so a 750x250 bitmap gives about 0.333.
                double ratio = (double) resource.getHeight() / (double) resource.getWidth();
                if (listener != null)
                    listener.OnImageLoaded(ratio);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The target must parse as a long pack id, or Long.valueOf throws
                // NumberFormatException; it is read from the banner list at click time.
                showShopDetailActivity(Long.valueOf(mBanners.get(position).getTarget()));
            }
        });

        container.addView(linearLayout);

        return linearLayout;
    }

    private void showShopDetailActivity(long packIdent){
        BaseStampShopDetailActivity.startStampShopDetailActivity(mContext, packIdent);
    }

    @Override
    public int getCount() {
        return mBanners.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager destroy and recreate all pages on
        // notifyDataSetChanged, so new URLs show at once.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the inflated layout itself.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Older View-typed overload; removes the page the same way as the ViewGroup version.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewGroup) container).removeView((View) object);
    }
}

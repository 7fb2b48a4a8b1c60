/*
 * Supplies the pages of a welcome walk-through to a ViewPager. Each page's title, subtitle and
 * image come from the WalkThroughResource constant whose position matches the page index.
 * instantiateItem inflates a fresh page, styles its header by type, scales the image to the
 * display width and adds the page to the container, and destroyItem removes it again. The page
 * view itself serves as the key object, which isViewFromObject checks by identity. When the
 * walk-through is opened from the about screen, the final START page is left out.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.util.Utils;

public class WelcomeWalkThroughPagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private boolean mIsFromAboutCouples;
    private Context mContext;
    private Resources mResources;

    /**
     * Each constant holds its pager position and its title, subtitle and image resource ids.
     * Positions run from 0 to 5 in declaration order.
     */
    public enum WalkThroughResource {
        /**
         * COUPLES carries -1 as its title id because its page hides the title and shows the logo
         * instead, so the -1 is never passed to setText.
         */
        COUPLES(0,
                -1,
                R.string.walk_through_couples_sub_title,
                R.drawable.image_walkthrough_01),
        ALBUM(1,
                R.string.album, R.string.walk_through_album_sub_title,
                R.drawable.image_walkthrough_02),
        CALENDAR(2,
                R.string.calendar,
                R.string.walk_through_calendar_sub_title,
                R.drawable.image_walkthrough_03),
        TREND(3,
                R.string.article_category_trend,
                R.string.walk_through_trend_sub_title,
                R.drawable.image_walkthrough_04),
        TALK(4,
                R.string.walk_through_talk_title,
                R.string.walk_through_talk_sub_title,
                R.drawable.image_walkthrough_05),
        START(5,
                R.string.walk_through_start_title,
                R.string.walk_through_start_sub_title,
                R.drawable.image_walkthrough_06);

        private int mPagerPosition;
        private int mTitleResourcesId;
        private int mSubTitleResourcesId;
        private int mImageResourcesId;

        WalkThroughResource(int pagerPosition,
                            int titleResourcesId,
                            int subTitleResourcesId,
                            int imageResourcesId) {
            this.mPagerPosition = pagerPosition;
            this.mTitleResourcesId = titleResourcesId;
            this.mSubTitleResourcesId = subTitleResourcesId;
            this.mImageResourcesId = imageResourcesId;
        }

        public int getPosition() {
            return this.mPagerPosition;
        }

        public int getTitleResourcesId() {
            return this.mTitleResourcesId;
        }

        public int getSubTitleResourcesId() {
            return this.mSubTitleResourcesId;
        }

        public int getImageResourcesId() {
            return this.mImageResourcesId;
        }

        /**
         * A linear search by pager position. It returns null when no constant has that position,
         * such as 6 or -1.
         */
        public static WalkThroughResource valueOf(int posision) {
            for (WalkThroughResource walkThroughResource : WalkThroughResource.values()) {
                if (walkThroughResource.getPosition() == posision) {
                    return walkThroughResource;
                }
            }
            return null;
        }
    }

    public WelcomeWalkThroughPagerAdapter(Context context, boolean isFromAboutCouples) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mIsFromAboutCouples = isFromAboutCouples;
        this.mResources = context.getResources();
        this.mContext = context;
    }

    /**
     * From the about screen one page fewer is reported: 6 constants give 5 pages at positions 0 to
     * 4, so START at position 5 is never requested.
     */
    public int getCount() {
        return mIsFromAboutCouples ? WalkThroughResource.values().length - 1 : WalkThroughResource.values().length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent; container.addView attaches the page explicitly further down.
        View view = mInflater.inflate(R.layout.item_welcome_walk_through, null);
        ImageView image = (ImageView) view.findViewById(R.id.walk_image);

        ImageView logo = (ImageView) view.findViewById(R.id.walk_header_logo);
        TextView title = (TextView) view.findViewById(R.id.walk_header_title);
        TextView subTitle = (TextView) view.findViewById(R.id.walk_header_sub_title);

        // These casts require the title and subtitle to sit in a LinearLayout. Their params are
        // changed for each type and then set back on the view.
        LinearLayout.LayoutParams lpTitle = (LinearLayout.LayoutParams) title.getLayoutParams();
        LinearLayout.LayoutParams lpSubTitle = (LinearLayout.LayoutParams) subTitle.getLayoutParams();

        WalkThroughResource type = WalkThroughResource.valueOf(position);
        // setTextSize(float) takes scaled pixels by default, so the sizes below are in sp, while
        // margins are converted with Utils.dp2px.
        switch (type) {
            case COUPLES:
                logo.setVisibility(View.VISIBLE);

                title.setVisibility(View.GONE);

                subTitle.setVisibility(View.VISIBLE);
                subTitle.setTextColor(mResources.getColor(R.color.couples_number001));
                subTitle.setTextSize(17);
                subTitle.setText(type.getSubTitleResourcesId());
                break;
            // The four feature pages share one style: a 32 sp title with a 4 dp top margin and a
            // 16 sp subtitle with an 8 dp top margin.
            case ALBUM:
            case CALENDAR:
            case TREND:
            case TALK:
                logo.setVisibility(View.GONE);

                title.setVisibility(View.VISIBLE);
                lpTitle.setMargins(0, Utils.dp2px(mContext, 4), 0, 0);
                title.setLayoutParams(lpTitle);
                title.setTextColor(mResources.getColor(R.color.couples_number001));
                title.setTextSize(32);
                title.setText(type.getTitleResourcesId());

                subTitle.setVisibility(View.VISIBLE);
                lpSubTitle.setMargins(0, Utils.dp2px(mContext, 8), 0, 0);
                subTitle.setLayoutParams(lpSubTitle);
                subTitle.setTextColor(mResources.getColor(R.color.couples_number004));
                subTitle.setTextSize(16);
                subTitle.setText(type.getSubTitleResourcesId());
                break;
            // START draws the title in white on the drw_btn_walk_start_red background and adds a 6
            // dp bottom margin under a 21 sp subtitle.
            case START:
                logo.setVisibility(View.GONE);

                title.setVisibility(View.VISIBLE);
                lpTitle.setMargins(0, Utils.dp2px(mContext, 14), 0, 0);
                title.setLayoutParams(lpTitle);
                title.setTextColor(mResources.getColor(R.color.white));
                title.setTextSize(16);
                title.setBackgroundResource(R.drawable.drw_btn_walk_start_red);
                title.setText(type.getTitleResourcesId());

                subTitle.setVisibility(View.VISIBLE);
                lpSubTitle.setMargins(0, Utils.dp2px(mContext, 8), 0, Utils.dp2px(mContext, 6));
                subTitle.setLayoutParams(lpSubTitle);
                subTitle.setTextColor(mResources.getColor(R.color.couples_number004));
                subTitle.setTextSize(21);
                subTitle.setText(type.getSubTitleResourcesId());
                break;
            default:
                break;
        }

        this.setImageView(
                image, WalkThroughResource.valueOf(position).getImageResourcesId(), Gravity.CENTER_HORIZONTAL);

        // The page is added to the container before it is returned, and the returned view is the
        // object that destroyItem later removes.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Decodes the full bitmap and scales it by a single factor, the display width over the bitmap
     * width. The same factor is applied to both the layout size and the image matrix, so the drawn
     * image fills the view it is given. For example, a 540 by 960 bitmap on a 1080-wide display
     * gives a factor of 2 and a 1080 by 1920 view.
     */
    private void setImageView(ImageView imageView, int imageResourceId, int gravity) {
        Bitmap bm = BitmapFactory.decodeResource(mResources, imageResourceId);
        imageView.setImageBitmap(bm);

        float factor = Utils.getDispWidth(mContext) / bm.getWidth();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (bm.getWidth() * factor), (int) (bm.getHeight() * factor));
        lp.gravity = gravity;
        imageView.setLayoutParams(lp);

        Matrix m = imageView.getImageMatrix();
        m.reset();
        m.postScale(factor, factor);
        imageView.setImageMatrix(m);
    }

}

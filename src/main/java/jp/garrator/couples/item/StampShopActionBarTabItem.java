/*
 * Describes the three stamp shop tabs. Each constant holds its position, a separate tag number, a
 * title string resource, and the ids of its title, border and new-label views. getTitle resolves
 * the title, and valueOf(int) maps a position back to a tab, defaulting to RANKING.
 */
package jp.garrator.couples.item;

import android.content.res.Resources;

import jp.garrator.couples.R;

public enum StampShopActionBarTabItem {

    /**
     * Each tag is its position plus 100 (0 to 100, 1 to 101, 2 to 102), so tags and positions
     * never overlap. valueOf matches only the position, so passing the tag 101 returns RANKING,
     * not NEW.
     */
    RANKING(0, 100, R.string.top, R.id.actionbar_stamp_shop_ranking_title,
            R.id.actionbar_stamp_shop_ranking_border, R.id.actionbar_stamp_shop_ranking_newlabel),

    NEW(1, 101, R.string.new_arrivals, R.id.actionbar_stamp_shop_new_title,
            R.id.actionbar_stamp_shop_new_border, R.id.actionbar_stamp_shop_new_newlabel),

    FREE(2, 102, R.string.free, R.id.actionbar_stamp_shop_free_title,
            R.id.actionbar_stamp_shop_free_border, R.id.actionbar_stamp_shop_free_newlabel);

    private int mId;
    private int mTag;
    private int mTitleResId;
    private int mTitleViewId;
    private int mBorderViewId;
    private int mNewLabelViewId;

    /**
     * titleResId is the string resource for the title, and borderViewId is stored as the border view
     * id.
     */
    private StampShopActionBarTabItem(int id, int tag, int titleResId, int titleViewId, int borderViewId, int newlabelId){
        mId = id;
        mTag = tag;
        mTitleResId = titleResId;
        mTitleViewId = titleViewId;
        mBorderViewId = borderViewId;
        mNewLabelViewId = newlabelId;
    }

    /**
     * getId gives the 0-based position that valueOf expects, while getTag gives the 100-based
     * number.
     */
    public int getId(){return mId;}
    /**
     * getTitle resolves mTitleResId through the given Resources, so the Resources passed in must contain
     * this app's strings.
     */
    public int getTag(){return mTag;}public String getTitle(Resources resources){return resources.getString(mTitleResId);}
    public int getTitleViewId(){return mTitleViewId;}
    public int getBorderViewId(){return mBorderViewId;}
    public int getNewLabelViewId(){return mNewLabelViewId;}

    /**
     * Any position other than 0, 1 or 2 falls back to RANKING instead of null.
     */
    public static StampShopActionBarTabItem valueOf(int id){
        for(StampShopActionBarTabItem item : StampShopActionBarTabItem.values()){
            if(item.getId() == id) return item;
        }
        return StampShopActionBarTabItem.RANKING;
    }
}

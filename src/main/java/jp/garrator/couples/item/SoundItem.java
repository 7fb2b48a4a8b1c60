/*
 * Lists the selectable sounds. Each has an id, a list position equal to that id for every
 * constant, and a raw resource. getUri builds an android.resource URI string for the sound, and
 * valueOf and valueOfPosition turn a stored id or position back into a sound.
 */
package jp.garrator.couples.item;

import android.content.Context;

import jp.garrator.couples.R;

public enum SoundItem {

    /**
     * NONE passes resId 0, so getUri for NONE ends in "/0" instead of a raw resource id.
     */
    NONE(1, 1, 0),
    COUPLES1(2, 2, R.raw.couples1),
    COUPLES2(3, 3, R.raw.couples2),
    GLITTER1(4, 4, R.raw.glitter1),
    GLITTER2(5, 5, R.raw.glitter2),
    MAPLE(6, 6, R.raw.maple),
    BONUS(7, 7, R.raw.bonus),
    ARCH(8, 8, R.raw.arch),
    XYLOPHONE(9, 9, R.raw.xylophone),
    MAGIC(10, 10, R.raw.magic),
    JUMP(11, 11, R.raw.jump);

    private final int mId;
    private final int mPosition;
    private final int mResId;

    private SoundItem(int id, int position, int resId){
        mId = id;
        mPosition = position;
        mResId = resId;
    }

    public int getId(){
        return mId;
    }
    public int getPosition(){
        return mPosition;
    }
    public int getResId(){
        return mResId;
    }
    public String getUri(Context context){
        StringBuilder sb = new StringBuilder();
        sb.append("android.resource://");
        sb.append(context.getPackageName());
        sb.append("/");
        sb.append(getResId());

        return sb.toString();
    }

    /**
     * An unknown id falls back to COUPLES2, not NONE or null, so a stored 0 yields a sound rather
     * than silence.
     */
    public static SoundItem valueOf(int id){
        for(SoundItem item : SoundItem.values()){
            if(item.getId() == id)
               return item;
        }
        return COUPLES2;
    }

    /**
     * Positions equal ids here, so this returns the same constant as valueOf for the same number,
     * including the COUPLES2 fallback.
     */
    public static SoundItem valueOfPosition(int position){
        for(SoundItem item : SoundItem.values()){
            if(item.getPosition() == position)
                return item;
        }
        return COUPLES2;
    }
}

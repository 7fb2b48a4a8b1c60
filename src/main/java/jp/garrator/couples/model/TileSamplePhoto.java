/*
 * Same three slots as TilePhoto, but holding Bitmap images instead of Photo objects.
 */
package jp.garrator.couples.model;

import android.graphics.Bitmap;

public class TileSamplePhoto extends Base {
    public Bitmap bigPhoto;

    public Bitmap smallTopPhoto;

    public Bitmap smallBottomPhoto;
}

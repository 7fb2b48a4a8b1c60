/*
 * Plain mutable holder of a display title, an icon and an Intent, with public fields and no
 * behavior.
 */
package jp.garrator.couples.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}

// Stand-in for glide-transformations' CropCircleTransformation (the Glide 3 line, which can't be
// had here): a working crop to the centred circle on Glide 3's BitmapTransformation; outside the
// circle is transparent.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CropCircleTransformation extends BitmapTransformation {

    public CropCircleTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        // This stub crops through an intermediate square bitmap that it takes from the pool and
        // hands back afterwards. The library instead shades the source directly, with a shader
        // offset to centre the circle.
        Bitmap square = CropSquareTransformation.cropSquare(pool, source);
        int size = square.getWidth();
        Bitmap bitmap = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        new Canvas(bitmap).drawCircle(r, r, r, paint);
        if (!pool.put(square)) {
            square.recycle();
        }
        return bitmap;
    }

    @Override
    public String getId() {
        return "CropCircleTransformation()";
    }
}

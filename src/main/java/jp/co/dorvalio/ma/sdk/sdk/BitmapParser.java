/*
 * Turns a response stream into a Bitmap with BitmapFactory. decodeStream returns null when the
 * data can't be decoded.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

class BitmapParser implements Parser<Bitmap, InputStream> {

    private final static String TAG = BitmapParser.class.getSimpleName();

    public BitmapParser() {
    }

    @Override
    public Bitmap parse(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }
}

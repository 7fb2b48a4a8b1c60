/*
 * Computes the size a media view should measure to, so that the media's aspect ratio fits inside
 * the parent's measure specs. The parent's spec modes choose one of four branches. When both
 * dimensions are EXACTLY, the media is fitted inside the box. When only one is EXACTLY, the other
 * side follows the ratio, capped by any AT_MOST limit. Otherwise the media's natural size is used
 * and shrunk to fit the AT_MOST limits. MediaSize carries the result, and invalid() lets callers
 * fall back to default measuring.
 */
package jp.co.dorvalio.ma.sdk.util;

import android.view.View;

public class MediaViewUtil {

    private MediaViewUtil() {}

    public static MediaSize measureMediaSize
            (int widthMeasureSpec, int heightMeasureSpec
                    , int mediaWidth, int mediaHeight) {
        // These default sizes are returned unchanged when either media dimension is not positive,
        // so a player with no video size yet still measures like a plain view.
        int width = View.getDefaultSize(mediaWidth, widthMeasureSpec);
        int height = View.getDefaultSize(mediaHeight, heightMeasureSpec);
        if (mediaWidth > 0 && mediaHeight > 0) {
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

            if (widthSpecMode == View.MeasureSpec.EXACTLY
                    && heightSpecMode == View.MeasureSpec.EXACTLY) {
                // Step 1: MATCH_PARENT, MATCH_PARENT
                width = widthSpecSize;
                height = heightSpecSize;
                // Cross-multiplying compares the two aspect ratios with integers only. For a
                // 1080x1080 box and 1920x1080 media, 1166400 < 2073600, so the height shrinks to
                // 1080*1080/1920 = 607.
                if (width * mediaHeight > height * mediaWidth) {
                    // adjust_width
                    width = height * mediaWidth / mediaHeight;
                } else if (width * mediaHeight < height * mediaWidth) {
                    // adjust_height
                    height = width * mediaHeight / mediaWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                // Step 2: MATCH_PARENT, WRAP_CONTENT
                // adjust_height
                width = widthSpecSize;
                // Width 720 with 1920x1080 media gives 720*1080/1920 = 405. An AT_MOST height of
                // 300 then clips it to 300, and the ratio is not preserved.
                height = width * mediaHeight / mediaWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST) {
                    height = height > heightSpecSize ? heightSpecSize : height;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                // Step 3: WRAP_CONTENT, MATCH_PARENT
                // adjust_width
                height = heightSpecSize;
                width = height * mediaWidth / mediaHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST) {
                    width = width > widthSpecSize ? widthSpecSize : width;
                }
            } else {
                // Step 5: WRAP_CONTENT, WRAP_CONTENT
                // no-adjust
                width = mediaWidth;
                height = mediaHeight;
                // Height is capped first, then width. For 1920x1080 media with AT_MOST 1000x800,
                // the height becomes 800 and the width 1422. The width check then reduces this to
                // 1000x562.
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                    // adjust_width
                    width = height * mediaWidth / mediaHeight;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    // adjust_height
                    height = width * mediaHeight / mediaWidth;
                }
            }
        }

        return new MediaSize(width, height);
    }

    public static class MediaSize {

        public int width;
        public int height;

        MediaSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Non-positive sides mean no usable size; the caller then uses the view's default
         * measuring instead.
         */
        public boolean invalid() {
            return (width <= 0 || height <= 0);
        }

    }

    /**
     * Compares the width scale with the height scale as floats. For 1920x1080 against 960x540,
     * both are 2.0, so this returns true.
     */
    public static boolean sameAspectRatio(int width1, int height1, int width2, int height2) {
        float wr = (float) width1 / width2;
        float hr = (float) height1 / height2;
        return wr == hr;
    }

}

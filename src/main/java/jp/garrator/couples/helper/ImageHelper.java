/*
 * Static helpers that decode, transform, save and locate bitmaps for the app's screens. Images
 * enter as drawable IDs, files, content Uris or existing Bitmaps, and leave as Bitmaps, PNG files
 * in the app's external files dir, external cache or public storage, or layout params sized to the
 * screen width. Rotation comes from either the MediaStore orientation column or EXIF data.
 * Cropping goes through an external app: getCropIntent builds the request, setCropIntent points
 * its output at getCropImagePath, and doCrop or canEditImage check that some app can handle it.
 * The only shared state is the list of default slideshow drawables.
 */
package jp.garrator.couples.helper;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.CropImageDialog;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.MediaStoreUtils;

public class ImageHelper {

    /**
     * Three drawable resource IDs used by getDefaultSlideShowBitmaps. The list is static and
     * modifiable, so any change to it is seen by every later caller.
     */
    private static List<Integer> sDefaultSlideShowDrawables = new ArrayList<Integer>(){{
        add(R.drawable.slideshow_dummy_pict_01);
        add(R.drawable.slideshow_dummy_pict_02);
        add(R.drawable.slideshow_dummy_pict_03);
    }};

    public static void getDefaultSlideShowBitmaps(final Context context, final BitmapListener listener) {
        getBitmaps(context, sDefaultSlideShowDrawables, listener);
    }

    /**
     * Decodes synchronously on the caller's thread, then calls listener.done once with bitmaps in
     * the same order as the IDs. A failed decode still adds a null entry, so the list size always
     * equals drawables.size().
     */
    public static void getBitmaps(final Context context, final List<Integer> drawables, final BitmapListener listener) {
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4. inSampleSize 4 divides each dimension by
        // 4 before any density scaling, so a 1200x800 drawable decodes from 300x200 samples, one
        // sixteenth of the pixels.
        imageOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        imageOptions.inSampleSize = 4;
        imageOptions.inPurgeable = true;

        Resources resources = context.getResources();
        for (int i = 0; i < drawables.size(); i++) {
            int drawable = drawables.get(i);
            Bitmap bitmap = BitmapFactory.decodeResource(resources, drawable, imageOptions);
            bitmaps.add(bitmap);
        }

        listener.done(bitmaps);
    }

    /**
     * Copies the file at filePath into the app's external "images" directory, named after the
     * current time in milliseconds. Returns the new path, or null when opening, copying or writing
     * fails. Both streams are closed in finally, and errors while closing are ignored.
     */
    public static String copyImageFileInApp(Context con, String filePath) {
        FileInputStream input = null;
        FileOutputStream output = null;

        try {
            File imageFile = new File(filePath);
            input = new FileInputStream(imageFile);


            File outputDir = con.getExternalFilesDir("images");
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            File outputFile = new File(outputDir, String.valueOf(System.currentTimeMillis()));

            output = new FileOutputStream(outputFile);
            MediaStoreUtils.copyFileStream(input, output);
            // The return value is computed before finally runs, so the streams are closed before
            // the caller gets the path.
            return outputFile.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Works in three passes over the Uri: it reads the MediaStore orientation, decodes the bounds
     * only, then decodes the pixels and rotates them by that orientation. Returns null when the
     * stream cannot be opened or decoding fails.
     */
    public static Bitmap createBitmapFromUri(final Context context, final Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        Bitmap bitmap = null;
        InputStream input = null;
        try {
            // Get file orientation
            int orientation = 0;
            // A null cursor leaves the orientation at 0, so the image is decoded without rotation.
            Cursor cursor = Media.query(resolver, uri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                    null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                orientation = cursor.getInt(0);
                cursor.close();
            }

            // The bounds-only pass has consumed the first stream, so the full decode needs a fresh
            // stream from the resolver.
            input = resolver.openInputStream(uri);
            Options options = new Options();
            options.inJustDecodeBounds = true; //첫번째는 사이즈만 읽는다.
            BitmapFactory.decodeStream(input, null, options);
            assert input != null;
            input.close();

            input = resolver.openInputStream(uri);
            int readSize = 2;
            int displayWidth = WindowHelper.getDisplayWidth(context);
            int displayHeight = WindowHelper.getDisplayHeight(context);
            // Downsamples only when both sides exceed half the display. On a 1080x1920 display, a
            // 3000x4000 image exceeds 540 and 960, so it decodes at 1500x2000. A 500x4000 image
            // fails the width test and decodes at full size.
            if (options.outWidth > (displayWidth / 2)
                    && options.outHeight > (displayHeight / 2)) {
                Options optionsRe = new Options();
                optionsRe.inSampleSize = readSize;
                bitmap = BitmapFactory.decodeStream(input, null, optionsRe);
            } else {
                bitmap = BitmapFactory.decodeStream(input, null, null);
            }

            if (bitmap != null) {
                final Matrix rotate = new Matrix();
                rotate.postRotate(orientation);
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                // With a 90 or 270 degree orientation the result has width and height swapped. The
                // filter flag smooths the resampled pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, rotate, true);
            }
            input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Implicit crop request with no data yet. doCrop and canEditImage ask the package manager
     * which activities handle it.
     */
    public static Intent getCropIntent() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        return intent;
    }

    /**
     * Sets a square 1:1 crop of imageCaptureUri, written as PNG to the path from getCropImagePath.
     * That path creates the Crop cache directory as a side effect.
     */
    public static void setCropIntent(Intent intent, Uri imageCaptureUri, final int measuredWidth,
                               Context context) {
        File file = new File(getCropImagePath(imageCaptureUri, context));

        intent.setData(imageCaptureUri);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("crop", "true");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("output", Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
    }

    /**
     * Branches on how many activities handle the crop intent. With none it shows a toast. With
     * exactly one it launches that activity explicitly, so the result returns to the fragment
     * under requestCode. With several it shows CropImageDialog, built from the Uri and requestCode
     * rather than the prepared intent.
     */
    public static void doCrop(Fragment fragment, Uri mImageCaptureUri, int requestCode) {
        final Intent intent = getCropIntent();
        final List<ResolveInfo> list = fragment.getActivity().getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();
        if (size == 0) {
            Toast.makeText(fragment.getActivity(), "Can not find image crop app", Toast.LENGTH_SHORT).show();
        } else {
            int measuredWidth = WindowHelper.getDisplayWidth(fragment.getActivity());

            setCropIntent(intent, mImageCaptureUri, measuredWidth, fragment.getActivity());
            if (size == 1) {
                // The copy gets the explicit component, so the prepared intent itself stays
                // implicit.
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                fragment.startActivityForResult(i, requestCode);
            } else {
                CropImageDialog cropImageDialog = CropImageDialog.newInstance(mImageCaptureUri, requestCode);
                cropImageDialog.setFragment(fragment);

                FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(cropImageDialog, CropImageDialog.class.getSimpleName());
                // commitAllowingStateLoss does not throw when the activity has already saved its
                // state, but the dialog may then be missing after a restore.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output.
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();
    }

    /**
     * Returns the text after the last "/". "a/b/c.png" gives "c.png" and "/c.png" gives "c.png".
     * Because split drops trailing empty strings, "a/b/" gives "b". A path with no "/" is returned
     * whole.
     */
    public static String getImageName(String imagePath) {
        String[] imageFullNameSplit = imagePath.split("/");
        String imageName = imagePath;

        if (imageFullNameSplit.length > 1) {
            imageName = imageFullNameSplit[imageFullNameSplit.length - 1];
        }

        return imageName;
    }

    /**
     * A new file name under Couples/ on the storage, to the millisecond, so that the photos of one
     * bulk save each get their own file.
     */
    public static String getImagePath(Context context) {
        File sdFile = Environment.getExternalStorageDirectory();
        // mkdir creates only this single level under the storage root.
        File file = new File(sdFile.toString() + "/Couples");

        if (!file.exists()) {
            file.mkdir();
        }

        Date mDate = new Date();
        // The pattern joins date, time and milliseconds with underscores, so names sort in
        // creation order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        String fileName = dateFormat.format(mDate) + ".png";

        return file.getAbsolutePath() + "/" + fileName;
    }

    /**
     * Writes a PNG through a 512-byte buffer, registers the file in the MediaStore by path so
     * gallery apps can list it, then shows a toast. On an IO failure the exception is printed and
     * neither the insert nor the toast happens.
     */
    public static void saveBitmapImage(Context context, Bitmap bitmap, String filePath, String title) {
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath), 512);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            // The stream is flushed and closed before the MediaStore insert, so the indexed file
            // is complete.
            out.flush();
            out.close();

            ContentValues contentValues = new ContentValues();
            ContentResolver contentResolver = context.getContentResolver();

            contentValues.put(Media.MIME_TYPE, "image/png");
            contentValues.put(Media.TITLE, title);
            contentValues.put(Media.DATA, filePath);

            contentResolver.insert(Media.EXTERNAL_CONTENT_URI, contentValues);

            ToastHelper.shortMessage(context, context.getString(R.string.chat_image_save_toast_message));
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * The subdirectory path already starts with "/", so POSTCARD gives <external
     * cache>/PostCard/<filename>. An existing file with that name is overwritten. Returns the
     * absolute path, or null when writing fails, since both exceptions are swallowed.
     */
    public static String saveBitmapImageToTmp(Context context, Bitmap bitmap, TmpSubDir tmpSubDir, String filename) {
        String saveFile = null;
        try {
            File dir = new File(context.getExternalCacheDir() + tmpSubDir.getPath());
            if (!dir.exists()) {
                dir.mkdir();
            }

            File file = new File(context.getExternalCacheDir() + tmpSubDir.getPath() + "/" + filename);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            saveFile = file.getAbsolutePath();
        } catch (FileNotFoundException fe) {

        } catch (IOException ioe) {

        }

        return saveFile;
    }

    /**
     * Only a bare name is read, from the app's private files directory. Any name containing "/"
     * returns null without touching the disk.
     */
    public static Bitmap getLocalImage(Context context, String fileName) {
        Bitmap loadedImg = null;

        String[] urlSplit = fileName.split("/");
        if (urlSplit.length > 1) {


        } else {
            InputStream is = null;
            try {
                is = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            loadedImg = BitmapFactory.decodeStream(is);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return loadedImg;
    }

    /**
     * Rotates by the EXIF orientation of the file at path. Only the 90, 180 and 270 degree tags
     * rotate; normal, flipped, transposed or unreadable values leave the input returned unchanged.
     * When a rotated copy is made, the input bitmap is recycled, so callers must use only the
     * returned bitmap. Calls are serialized on the class.
     */
    public static synchronized Bitmap rotateImage(Bitmap bm, String path) {
        Bitmap result = null;
        if (bm == null) {
            return result;
        }

        result = bm;
        if (!TextUtils.isEmpty(path)) {
            int degree = 0;
            ExifInterface exifInterface = getExifInterface(path);
            if (exifInterface != null ) {
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90 :
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180 :
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270 :
                        degree = 270;
                        break;
                }
            }
            if(degree != 0) {
                Matrix m = new Matrix();
                // The pivot is the center, and createBitmap places the transformed bounds at the
                // origin, so the output is not shifted. For example, 400x300 at 90 degrees gives
                // 300x400.
                m.setRotate(degree, (float) bm.getWidth() * 0.5f, (float) bm.getHeight() * 0.5f);
                try {
                    Bitmap targetBitmap = Bitmap.createBitmap(bm,0 ,0 ,bm.getWidth(),bm.getHeight(),m,true);
                    // createBitmap can return the source itself. Recycling in that case would
                    // destroy the result, so the input is recycled only when a new instance came
                    // back.
                    if(targetBitmap != bm) {
                        if (!bm.isRecycled()) {
                            bm.recycle();
                        }
                        bm = null;
                    }
                    result = targetBitmap;
                } catch (Throwable e) {
                    LogUtils.LOGD("Rotate", "Error rotate", e);
                    result = bm;
                }
            }
        }
        return result;
    }

    public static LinearLayout.LayoutParams getScaleLayoutParam(Context con, Bitmap b) {
        double imageWidth = b.getWidth();
        double imageHeight = b.getHeight();

        // Scales so the width fills the display while keeping the aspect ratio. On a 1080 px
        // display, a 540x300 bitmap gives rate 2.0 and params of 1080x600. Fractions are truncated
        // by the int casts.
        double rate = WindowHelper.getDisplayWidth(con) / imageWidth;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(b.getWidth()*rate), (int)(b.getHeight()*rate));

        return layoutParams;
    }

    public static LinearLayout.LayoutParams getScaleLayoutParamWithoutMargin(Context con, Bitmap b, int margin) {
        double imageWidth = b.getWidth();

        // margin is in dp and is converted to pixels before subtracting
        double WithoutMarginWidth = (WindowHelper.getDisplayWidth(con) - (margin * WindowHelper.getDisplayDensity(con)));
        // For example, a 1080 px display with density 3 and a 20 dp margin leaves 1020 px. A
        // 510x400 bitmap then gives rate 2.0 and params of 1020x800.
        double rate = WithoutMarginWidth / imageWidth;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(b.getWidth()*rate), (int)(b.getHeight()*rate));

        return layoutParams;
    }

    /**
     * Same flow as saveBitmapImageToTmp, but the directory name comes from the caller and the file
     * name from FileHelper.getFileName(). Only one directory level is created. Returns null on a
     * write error.
     */
    public static String saveBitmap(Context context, String dirName, Bitmap bitmap) {
        String saveFile = null;
        try {
            File dir = new File(context.getExternalCacheDir() + "/" + dirName);
            if (!dir.exists()) {
                dir.mkdir();
            }

            File file = new File(context.getExternalCacheDir() + "/" + dirName + "/" + FileHelper.getFileName());
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            saveFile = file.getAbsolutePath();
        } catch (FileNotFoundException fe) {

        } catch (IOException ioe) {

        }

        return saveFile;
    }

    /**
     * True when at least one installed activity handles the crop intent. A NullPointerException
     * during the query is treated as not editable.
     */
    public static boolean canEditImage(Context context){
        boolean canEdit = false;
        Intent intent = ImageHelper.getCropIntent();

        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            if(list != null && !list.isEmpty()) {
                canEdit = true;
            }
        } catch (NullPointerException e) {
            return false;
        }

        return canEdit;
    }

    public static ExifInterface getExifInterface(String url) {
        if (url == null) {
            return null;
        }
        url = url.replaceAll("file:///", "/");
        ExifInterface exifInterface = null;
        try {
            // An unreadable file is swallowed and yields null, which rotateImage treats as no
            // rotation.
            exifInterface = new ExifInterface(url);
        } catch (IOException e) {
        }
        return exifInterface;
    }

    /**
     * Gives <external cache>/Crop/<last Uri path segment>, creating the Crop directory when it is
     * absent. Two Uris with the same last segment map to the same file.
     */
    public static String getCropImagePath(Uri uri, Context context) {
        File cacheDir = context.getExternalCacheDir();
        File file = new File(cacheDir.toString() + "/Crop");
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getAbsolutePath() + "/" + uri.getLastPathSegment();
    }

    /**
     * Callback for getBitmaps, which calls it synchronously once with the full list.
     */
    public interface BitmapListener {
        public void done(List<Bitmap> bitmaps);
    }

    /**
     * Each constant's path starts with "/" and is appended directly to the external cache
     * directory path.
     */
    public enum TmpSubDir {
        POSTCARD("/PostCard");

        private String mPath;
        private TmpSubDir(String path) {
            mPath = path;
        }

        public String getPath() {
            return mPath;
        }
    }
}

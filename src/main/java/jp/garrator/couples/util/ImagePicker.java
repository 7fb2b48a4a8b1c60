/*
 * pickImage asks any app that handles GET_CONTENT for an image; the caller then passes the result
 * Intent to onActivityResult to get the chosen Uri.
 */
package jp.garrator.couples.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * ギャラリーから画像を一枚選ぶ
 */
public class ImagePicker {

    public void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /** 選ばれた画像の Uri。結果が無ければ null */
    public Uri onActivityResult(Intent data) {
        // A missing Intent, such as a cancelled pick, gives null.
        return data != null ? data.getData() : null;
    }
}

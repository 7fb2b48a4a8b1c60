/*
 * Checks whether runtime permissions are granted, one at a time or for a list, and defines request
 * codes for camera, storage, microphone and location. getPermissionResultList applies
 * checkSelfPermission to each name in turn.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.util.Utils;

public class PermissionCheckHelper {

    /**
     * Distinct values, so a permission result can be matched to the request that used it.
     */
    public final static int PERMISSION_REQUEST_CAMERA = 1;
    public final static int PERMISSION_REQUEST_STORAGE = 2;
    public final static int PERMISSION_REQUEST_MICROPHONE = 3;
    public final static int PERMISSION_REQUEST_LOCATION = 4;

    private PermissionCheckHelper() {
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        // Below Marshmallow this returns true for any input, even an empty name. From Marshmallow
        // on, an empty name or any result other than PERMISSION_GRANTED gives false.
        if (Utils.hasMarshmallow()) {
            if (TextUtils.isEmpty(permission)) {
                return false;
            }

            final int permissionCheckResult = PermissionChecker.checkSelfPermission(context, permission);
            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static List<Pair<String, Boolean>> getPermissionResultList(Context context, String[] permissionList) {
        List<Pair<String, Boolean>> pairList = new ArrayList<>();

        // A null array gives an empty list; otherwise there is one pair per name, in input order,
        // duplicates included.
        if (permissionList != null) {
            for(int i = 0; i < permissionList.length; i++) {
                Pair<String, Boolean> permission;
                if (checkSelfPermission(context, permissionList[i])) {
                    permission = new Pair<String, Boolean>(permissionList[i], new Boolean(true));
                } else {
                    permission = new Pair<String, Boolean>(permissionList[i], new Boolean(false));
                }
                pairList.add(permission);
            }
        }

        return pairList;
    }
}

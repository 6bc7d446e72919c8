package com.dalrivo.smarthelmet.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrivo.smarthelmet.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions for one screen. The answer goes to the screen's PermissionInterface: success
 * at once when everything is already granted, otherwise after the system dialog, which the screen
 * forwards through requestPermissionsResult.
 */
public class PermissionHelper {

    public interface PermissionInterface {
        /** Request code of this screen's permission requests. */
        int getPermissionsRequestCode();

        void requestPermissionsSuccess();

        void requestPermissionsFail();
    }

    private final PermissionInterface mPermissionInterface;

    public PermissionHelper(PermissionInterface permissionInterface) {
        mPermissionInterface = permissionInterface;
    }

    public void requestPermissions(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            mPermissionInterface.requestPermissionsSuccess();
            return;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]),
                mPermissionInterface.getPermissionsRequestCode());
    }

    /**
     * Same as {@link #requestPermissions(Activity, String[])}; the rationale is only logged.
     */
    public void requestPermissions(Activity activity, String[] permissions, String rationale) {
        LogUtil.e("permission rationale: " + rationale);
        requestPermissions(activity, permissions);
    }

    /**
     * Ignores other request codes; success only when every asked permission is granted.
     */
    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != mPermissionInterface.getPermissionsRequestCode()) return;
        // An empty result means the request was interrupted.
        if (grantResults == null || grantResults.length == 0) {
            mPermissionInterface.requestPermissionsFail();
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            boolean countsAsGranted = permissions != null && i < permissions.length
                    && isAlwaysGranted(permissions[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !countsAsGranted) {
                mPermissionInterface.requestPermissionsFail();
                return;
            }
        }
        mPermissionInterface.requestPermissionsSuccess();
    }

    private static boolean isGranted(Context context, String permission) {
        return isAlwaysGranted(permission)
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 13 an app targeting it is always refused WRITE_EXTERNAL_STORAGE and needs none
     * for its own folders, so that permission counts as granted there.
     */
    private static boolean isAlwaysGranted(String permission) {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}

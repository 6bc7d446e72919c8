package com.dalrivo.smarthelmet.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Text checks.
 */
public class TextUtil {

    /**
     * @return true when the whole text is an e-mail address
     */
    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }
}

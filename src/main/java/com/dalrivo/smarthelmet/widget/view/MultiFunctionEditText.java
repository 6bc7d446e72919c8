package com.dalrivo.smarthelmet.widget.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text of the sign-in screen, set up by {@link #setEditTextDefault}.
 */
public class MultiFunctionEditText extends AppCompatEditText {

    /** Verification code: digits; any other type is an account (free text: phone number or e-mail). */
    private static final int TYPE_CODE = 2;

    public MultiFunctionEditText(Context context) {
        super(context);
    }

    public MultiFunctionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiFunctionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param type       1 = account (free text) or {@link #TYPE_CODE} (digits only)
     * @param isPassword hide what is typed
     * @param singleLine keep the text on one line
     * @param hintResId  hint text
     */
    public void setEditTextDefault(int type, boolean isPassword, boolean singleLine, int hintResId) {
        setHint(hintResId);
        int inputType;
        if (type == TYPE_CODE) {
            inputType = InputType.TYPE_CLASS_NUMBER;
            if (isPassword) inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT;
            if (isPassword) inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            if (!singleLine) inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        // setInputType also applies single- or multi-line mode and the password transformation.
        setInputType(inputType);
    }
}

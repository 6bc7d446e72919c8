/*
 * Wraps a single numeric EditText in a horizontal LinearLayout and turns its text changes into
 * callbacks. The TextWatcher added in init reports each change to the listener set by
 * setOnInputListener, and passes the whole text on once it reaches CODE_LENGTH digits; with no
 * listener set, changes go unreported.
 */
package com.dalrivo.smarthelmet.widget.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Input of a verification code: one digit field of CODE_LENGTH digits. The listener hears of
 * every change, and gets the code once all digits are typed.
 */
public class PhoneCode extends LinearLayout {

    /**
     * Serves both as the length filter's cap and as the length that counts as complete, so the
     * text can never run past it.
     */
    private static final int CODE_LENGTH = 6;

    private EditText codeEdit;
    private OnInputListener onInputListener;

    public interface OnInputListener {
        /** All digits are typed. */
        void onSucess(String code);

        /** The text changed. */
        void onInput();
    }

    public PhoneCode(Context context) {
        super(context);
        init(context);
    }

    public PhoneCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhoneCode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        codeEdit = new EditText(context);
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Typed or pasted text is cut to 6 characters, so afterTextChanged sees at most 6 and the
        // equality check below is the only path to onSucess.
        codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        codeEdit.setSingleLine(true);
        codeEdit.setGravity(Gravity.CENTER);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onInputListener == null) return;
                onInputListener.onInput();
                // Fires again each time the length comes back to 6, for example after one digit is
                // deleted and retyped, so a listener may get the same code more than once.
                if (s.length() == CODE_LENGTH) {
                    onInputListener.onSucess(s.toString());
                }
            }
        });
        addView(codeEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Changes made before a listener is set are not replayed to it.
     */
    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }
}

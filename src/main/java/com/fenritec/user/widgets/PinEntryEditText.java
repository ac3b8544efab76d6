package com.fenritec.user.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText for a 4 digit PIN. The listener is called each time the text reaches 4 characters.
 */
public class PinEntryEditText extends AppCompatEditText {

    private static final int PIN_LENGTH = 4;

    private OnPinEnteredListener onPinEnteredListener;
    // Only stored; this view draws the text as a plain EditText.
    private boolean animateText;

    public interface OnPinEnteredListener {
        void onPinEntered(CharSequence str);
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimateText(boolean animate) {
        this.animateText = animate;
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        this.onPinEnteredListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also runs from the super constructor, before the listener can be set.
        if (onPinEnteredListener != null && text.length() == PIN_LENGTH) {
            onPinEnteredListener.onPinEntered(text);
        }
    }
}

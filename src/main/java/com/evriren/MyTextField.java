package com.evriren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Single-line text field the engine places over the game view. It is removed when editing ends,
 * and the entered text is sent to the native core. All calls happen on the UI thread.
 */
public class MyTextField extends EditText {

    // The field being edited, or null.
    private static MyTextField msCurrent = null;

    private final long mTextChangedListener;
    private boolean mFinished = false;

    /**
     * kbdType: 0 text, 1 number, 2 email, 3 URL; any other value is plain text. textColor is
     * 0xRRGGBB and is drawn opaque. maxLen of 0 or below means no limit.
     */
    public MyTextField(Context context, Typeface tf, int fontSize, int maxLen, String defStr, int textColor,
                       long textChangedListener, int kbdType, boolean alignCenter,
                       boolean constrainedBySize, boolean capitalize) {
        super(context);
        mTextChangedListener = textChangedListener;

        // Only one field is edited at a time; an earlier one still open is ended first.
        if (msCurrent != null)
            msCurrent.finishEditing(true);
        msCurrent = this;

        int inputType;
        switch (kbdType) {
            case 1:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case 2:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 3:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            default:
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
        }
        if (capitalize && (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT)
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        setInputType(inputType);
        setSingleLine(true);
        // No full-screen extract editor in landscape, so the game stays visible.
        setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        if (tf != null)
            setTypeface(tf);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        setTextColor(0xFF000000 | textColor);
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(alignCenter ? Gravity.CENTER : (Gravity.START | Gravity.CENTER_VERTICAL));

        ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
        if (maxLen > 0)
            filters.add(new InputFilter.LengthFilter(maxLen));
        if (constrainedBySize)
            filters.add(new WidthFilter());
        setFilters(filters.toArray(new InputFilter[filters.size()]));

        if (defStr != null)
            setText(defStr);

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The keyboard's done key, or Enter on a hardware keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    finishEditing(false);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Ends editing once: hides the keyboard, removes the field from its parent and sends the text
     * to the native core. Later calls do nothing.
     */
    public void finishEditing(boolean isProgrammatic) {
        if (mFinished)
            return;
        mFinished = true;
        if (msCurrent == this)
            msCurrent = null;

        // Hidden before removal, while the field still has a window token.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

        ViewParent parent = getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(this);

        final String text = getText().toString();
        final boolean finalIsProgrammatic = isProgrammatic;
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onTextEntered(text, mTextChangedListener, finalIsProgrammatic);
                }
            });
        }
    }

    /**
     * Ends the field being edited, if any, as a programmatic end.
     */
    public static void removeForced() {
        if (msCurrent != null)
            msCurrent.finishEditing(true);
    }

    /**
     * Refuses a change that makes the text wider than the field's text area. Changes that do not
     * widen the text, such as deletions, always pass, and so does everything before the first
     * layout, while the width is still unknown.
     */
    private class WidthFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int available = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
            if (available <= 0)
                return null;

            SpannableStringBuilder result = new SpannableStringBuilder(dest);
            result.replace(dstart, dend, source, start, end);
            float newWidth = getPaint().measureText(result, 0, result.length());
            if (newWidth <= available || newWidth <= getPaint().measureText(dest, 0, dest.length()))
                return null;

            // Keep the replaced range as it was
            return dest.subSequence(dstart, dend);
        }
    }
}

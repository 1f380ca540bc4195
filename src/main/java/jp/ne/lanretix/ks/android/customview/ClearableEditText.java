/*
 * Adds a tap-to-clear icon to an EditText that listens to its own focus, touch and text events.
 * The icon sits in the right compound-drawable slot and is shown only while the field has focus
 * and holds text. Releasing a tap on it empties the field.
 */
package jp.ne.lanretix.ks.android.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

public class ClearableEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

    public Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void setClearButtonVisible(boolean visible) {
        // Rebuilds the compound drawables while keeping the left, top and bottom ones, so only the
        // right slot switches between the icon and nothing.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], visible ? clearIcon : null, getCompoundDrawables()[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void init(Context context) {

        final int ICON = android.R.drawable.presence_offline;

        clearIcon = ContextCompat.getDrawable(context, ICON);
        // Bounds must be set here because setCompoundDrawables draws each drawable at its existing
        // bounds; without them the icon would have zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        updateClearButton();
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(this);
    }

    public final void updateClearButton() {
        setClearButtonVisible(getText().toString().length() > 0 && isFocused());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            updateClearButton();
        } else {
            setClearButtonVisible(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including the setText in onTouch, so the icon appears with the first
        // character and disappears once the text is empty.
        updateClearButton();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int DRAWABLE_RIGHT = 2;

        int action = event.getAction();
        // Index 2 is the right-hand drawable. While the icon is hidden, the touch is not consumed
        // and normal handling continues.
        if (getCompoundDrawables()[DRAWABLE_RIGHT] == null) {
            return false;
        }

        // Only the finger release counts, so down and move events still reach the usual EditText
        // handling.
        if (action != MotionEvent.ACTION_UP) {
            return false;
        }

        // Tap on the clear icon at the right edge clears the text
        if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            // Reached only for a release inside the icon zone. For example, a width of 500, right
            // padding of 20 and an icon 40 wide give a zone of x greater than 440.
            setText("");
            setClearButtonVisible(false);
            // Returning true consumes the release so the field does not also treat it as an
            // ordinary tap.
            return true;
        }

        return false;
    }

}

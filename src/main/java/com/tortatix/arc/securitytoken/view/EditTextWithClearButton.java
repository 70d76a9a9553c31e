/*
 * Shows a clear icon as the right compound drawable while the field has focus and text, and
 * empties the field when a touch ends on that icon. updateClearButton is the one place that
 * decides visibility. It runs at construction, on every text change and on every focus change. The
 * touch test reads that same right drawable, so a hidden icon never clears the field.
 */
package com.tortatix.arc.securitytoken.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.tortatix.arc.securitytoken.R;

/**
 * 带清除按钮的输入框: a clear mark shows at the right end while there is text and the field has
 * focus; touching it empties the field.
 */
public class EditTextWithClearButton extends EditText {

    private Drawable clearDrawable;

    public EditTextWithClearButton(Context context) {
        super(context);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Bounds are set here because setCompoundDrawables, unlike its WithIntrinsicBounds form,
        // uses the drawable's existing bounds.
        clearDrawable = getResources().getDrawable(R.drawable.edit_text_clear);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Covers any text set from XML, which arrived before the watcher was added.
        updateClearButton();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        boolean visible = hasFocus() && length() > 0;
        // The left, top and bottom drawables pass through unchanged. Only the right slot is
        // controlled here, and any right drawable from XML is replaced.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    /**
     * Only ACTION_UP is tested, so the earlier down and move events still reach EditText. The hit
     * zone runs from the right padding area, which holds the drawable, to the inner edge of plain
     * padding. With width 300, total right padding 60 and padding 10, an x from 240 to 290 clears
     * the field.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 点击清除按钮区域时清空文本
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()
                && event.getX() <= getWidth() - getPaddingRight()) {
            setText("");
            // Returning true consumes the up event, so EditText does not also handle this tap.
            return true;
        }
        return super.onTouchEvent(event);
    }
}

/*
 * Locks or unlocks an EditText by toggling focus and cursor and by swapping its input filters.
 */
package com.tortatix.arc.securitytoken.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * 输入框锁定/解锁: a locked field keeps its text and refuses edits.
 */
public final class ViewUtils {

	public static void setInputEnabled(EditText editText, boolean enabled) {
		// This overload unlocks with no length limit.
		setInputEnabled(editText, enabled, 0);
	}

	/**
	 * @param maxLength the field's length limit, restored on unlocking (0: none)
	 */
	public static void setInputEnabled(EditText editText, boolean enabled, int maxLength) {
		editText.setFocusable(enabled);
		editText.setFocusableInTouchMode(enabled);
		editText.setCursorVisible(enabled);
		if (!enabled) {
			// Focus is cleared because the field can no longer be focused.
			editText.clearFocus();
			// Replacing the filters also drops any length filter, which is why unlocking takes
			// maxLength to restore it. setText passes through filters too, so it cannot change a
			// locked field either.
			editText.setFilters(new InputFilter[] { new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
						int dstart, int dend) {
					// Keep what is there: refuse both new text and deletions.
					return dest.subSequence(dstart, dend);
				}
			} });
		} else if (maxLength > 0) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		} else {
			// An empty array removes every filter, including a maxLength set in XML.
			editText.setFilters(new InputFilter[0]);
		}
	}
}

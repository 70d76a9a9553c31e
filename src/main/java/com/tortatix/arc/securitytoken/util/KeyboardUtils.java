/*
 * Hides the soft keyboard for an activity's window, or shows it for a given view after a short
 * delay, through the InputMethodManager.
 */
package com.tortatix.arc.securitytoken.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 
 * 键盘处理工具
 * 
 */
public final class KeyboardUtils {

	/**
	 * 隐藏键盘
	 * 
	 * @param ctx
	 */
	public static void hideKeyboard(Activity ctx) {
		final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			if (ctx != null) {
				// The decor view's token stands for the whole window, so no focused view is
				// needed.
				imm.hideSoftInputFromWindow(ctx.getWindow().getDecorView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * 延迟显示键盘
	 * 
	 * @param ctx
	 *            Activity
	 * @param target
	 */
	public static void showKeyboardDelayed(final Activity ctx, final View target) {
		if (ctx == null || target == null) {
			return;
		}
		final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Binds to the calling thread's Looper, so this must be called from a thread that has one,
		// such as the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new EditText(ctx).performClick();
				// Focus is requested first because showSoftInput acts on the focused view.
				target.requestFocus();
				imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
	}
}

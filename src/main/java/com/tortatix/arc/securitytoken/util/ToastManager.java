/*
 * Shows toasts through a single Toast object held by a process-wide instance, so a new message
 * replaces the text of the current toast instead of queueing another. getInstance stores the
 * application context, and showNetError picks the text to show from an ApiResult.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;
import android.widget.Toast;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.net.ApiResult;

/**
 * 避免多次show ，toast 一直显示的问题
 */
public class ToastManager {
	private static ToastManager instance;
	private Context context;
	/**
	 * Created on the first show and reused afterwards; that first show must run on a thread with a
	 * Looper.
	 */
	private Toast toast = null;

	private ToastManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized static ToastManager getInstance(Context context) {
		if (null == instance) {
			instance = new ToastManager(context);
		}

		return instance;
	}

	public void showToast(int resId) {
		showToast(context.getString(resId), Toast.LENGTH_SHORT);

	}

	public void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	public void showToast(int resId, int duration) {
		showToast(context.getString(resId), duration);
	}

	public void showToast(String text, int duration) {
		if (context == null) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			// Later calls only change the text and duration, then show the same toast again.
			toast.setText(text);
			toast.setDuration(duration);
		}

		toast.show();
	}

	public void showNetError(ApiResult result) {
		// A network error always shows the network-error tip, whatever its code. Only codes -100
		// and -202 show the server's own message; other codes show a generic tip.
		if (result.isNetworkError()) {
			showToast(context.getString(R.string.net_error_tips));
		} else {
			int code = result.getCode();
			if (code == -100 || code == -202) { // 后台提示，由结果返回码决定
				showToast(result.getMessage());
			} else {
				showToast(context.getString(R.string.unknownErrorTips));
			}
		}
	}

}

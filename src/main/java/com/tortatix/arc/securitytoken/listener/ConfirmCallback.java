/*
 * Callback with one hook for a confirmed choice and one for a cancelled choice.
 */
package com.tortatix.arc.securitytoken.listener;

public interface ConfirmCallback {

	void onConfirm();

	void onCancel();
}

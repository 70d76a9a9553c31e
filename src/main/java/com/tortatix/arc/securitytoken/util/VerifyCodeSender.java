/*
 * Sends an SMS verification code through NetController and drives the countdown on the send
 * button. sendVerifyCode checks the network and starts the request; on a zero result code it
 * disables the button and starts a CountdownTimer with this object as its listener. onTick
 * rewrites the button text each tick, and onFinish restores the text and re-enables the button.
 * detach sets cancelled so that late responses are ignored, and drops the fragment and button.
 */
package com.tortatix.arc.securitytoken.util;

import android.app.Fragment;
import android.content.Context;
import android.widget.Button;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;

public class VerifyCodeSender implements CountdownTimer.CountdownListener {
    private static final Logger LOG = Logger.getLogger(VerifyCodeSender.class.getCanonicalName());
    private Button button;
    private Fragment fragment;
    private ButtonStateListener listener;
    private boolean cancelled = false;

    public VerifyCodeSender(Fragment fragment, Button button, ButtonStateListener listener) {
        this.fragment = fragment;
        this.button = button;
        this.listener = listener;
    }

    /**
     * The listener's onSendFinished is called on each path that ends without a countdown: no
     * network, or a failed request. A success whose code is not zero changes nothing here.
     */
    public void sendVerifyCode(final Context context, Account account, int leftSeconds) {
        if (DownloadGuard.getInstance(context).isNetworkAvailable()) {
            NetController.getInstance(context).sendVerifyCode(fragment.getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING, account.getUserName(), account.getCountryCode(), account.getPhoneNumberWithoutCountryCode(), new ApiRequest.ApiCallback<Object>() {
                @Override
                public void onSuccess(ApiResult<Object> result) {
                    if (!cancelled) {
                        if (result.getCode() == 0) {
                            ToastManager.getInstance(context).showToast(R.string.verifyCodeSendSuccessTips);
                            button.setEnabled(false);
                            // leftSeconds sets the length of the countdown; the button stays
                            // disabled until onFinish re-enables it.
                            final CountdownTimer timer = new CountdownTimer(VerifyCodeSender.this, leftSeconds);
                            timer.start();
                        }
                    }
                }

                @Override
                public void onFailure(ApiResult<Object> result) {
                    if (!cancelled) {
                        // A null result skips the toast but still releases the button through the
                        // listener.
                        if (result != null) {
                            ToastManager.getInstance(context).showNetError(result);
                        }
                        if (listener != null) {
                            listener.onSendFinished(button);
                        }
                    }
                }
            });
        } else {
            ToastManager.getInstance(context).showToast(R.string.net_error_tips);
            if (listener != null) {
                listener.onSendFinished(button);
            }
        }
    }

    @Override
    public void onTick(long leftSeconds) {
        // The fragment is null after detach, and getActivity returns null once the fragment is
        // detached from its activity; in either case the tick is dropped.
        if (fragment != null && fragment.getActivity() != null) {
            button.setText(fragment.getActivity().getString(R.string.leftSecondsFormat, leftSeconds));
        }
    }

    @Override
    public void onFinish() {
        if (fragment != null && fragment.getActivity() != null) {
            button.setText(fragment.getActivity().getString(R.string.getSignCode));
            button.setEnabled(true);
            if (listener != null) {
                listener.onSendFinished(button);
            }
        }
    }

    public void detach() {
        cancelled = true;
        fragment = null;
        button = null;
    }

    /**
     * Ends the SEND_VERIFY_CODE entry through NetController. Since sendVerifyCode registers
     * CANCEL_REQUEST_AND_LOADING, this also cancels the network call and closes the dialog.
     */
    public void cancelSendVerifyCode(Context context) {
        NetController.getInstance(context).onRequestFinished(RequestType.SEND_VERIFY_CODE);
    }

    public interface ButtonStateListener {
        void onSendFinished(Button button);
    }
}

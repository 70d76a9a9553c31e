/*
 * Wraps each server call with a loading dialog and cleanup bookkeeping, keyed by request type.
 * Each public request method takes the same two steps: showLoadingDialog records the dialog,
 * cancel type and optional dismiss listener in RequestStateCache under the call's RequestType, and
 * then the matching SecurityTokenApi call starts with a ResponseCallbackWrapper. Whichever comes
 * first tears the entry down: the wrapper on success or failure, the back key through
 * CancelKeyListener, or an explicit onRequestFinished call. The cache is keyed only by type, so at
 * most one entry exists per RequestType at a time, and a new call of a type replaces the state of
 * the previous one.
 */
package com.tortatix.arc.securitytoken.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.FrozenStatus;
import com.tortatix.arc.securitytoken.bean.QRCodeContent;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.bean.Token;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.view.LoadingDialogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Communicate with net.
 */
public final class NetController {
    private static final Logger LOG = Logger.getLogger(NetController.class.getCanonicalName());

    /**
     * Process-wide singleton, created lazily by getInstance.
     */
    private static NetController instance;
    private SecurityTokenApi netClient;
    /**
     * Per-RequestType dialog, cancel type and dismiss listener, shared by the request methods, the
     * response wrapper and the back-key listener.
     */
    private RequestStateCache stateCache;

    private NetController(Context context) {
        // The API client is built from the context passed to the first getInstance call only.
        netClient = SecurityTokenApi.getInstance(context);
        stateCache = new RequestStateCache();
    }

    /**
     * 获取此类的实例
     *
     * @param context 参数
     * @return 此类的实例
     */
    public static synchronized NetController getInstance(Context context) {
        // Synchronized so concurrent first calls create a single instance; later calls ignore
        // their context argument and return the existing one.
        if (null == instance) {
            instance = new NetController(context);
        }
        return instance;
    }

    /**
     * 初始化请求
     *
     * @param activity 加载框依附的activity
     * @param callback 回调
     */
    public void init(Activity activity, CancelType cancelType,
                     ApiRequest.ApiCallback<String> callback) {
        // Every request method below follows this order: the dialog and cache entry are set up
        // before the call starts, so the wrapper and key listener can find them.
        RequestType requestType = RequestType.INIT;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.getInitParams(new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 登录
     *
     * @param userName 用户名
     * @param password 用户输入的密码
     * @param callback 回调
     */
    public void login(Activity activity, CancelType cancelType, String userName, String password, String capTicket, String secCode,
                      ApiRequest.ApiCallback<Account> callback) {
        RequestType requestType = RequestType.LOGIN;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.login(userName, password, capTicket, secCode, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 发送手机验证码
     *
     * @param userName        用户名
     * @param countryCode     手机号的国家码
     * @param mobile          手机号
     * @param callback        回调
     */
    public void sendVerifyCode(Activity activity, CancelType cancelType, String userName, String countryCode,
                               String mobile, ApiRequest.ApiCallback<Object> callback) {
        RequestType requestType = RequestType.SEND_VERIFY_CODE;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.sendVerifyCode(userName, countryCode, mobile, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 绑定动态口令盒子到账号
     *
     * @param username 用户名
     * @param mobile   手机号
     * @param code     验证码
     * @param callback 回调
     */
    public void bindAccount(Activity activity, CancelType cancelType, String username, String mobile, String code,
                            ApiRequest.ApiCallback<SNInfo> callback) {
        RequestType requestType = RequestType.BIND;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.bindDevice(username, mobile, code, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 解绑账号
     *
     * @param username 用户名
     * @param mobile   手机号
     * @param code     验证码
     * @param callback 回调
     */
    public void unbindAccount(Activity activity, CancelType cancelType, String username, String mobile, String code,
                              ApiRequest.ApiCallback<Object> callback) {
        RequestType requestType = RequestType.UNBIND;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.unbindDevice(username, mobile, code, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 校验验证码
     * @param activity 请求要展示的activity
     * @param cancelType 取消类型
     * @param username 用户名
     * @param verifyCode 验证码
     * @param mobile 手机号
     * @param callback 回调
     */
    public void checkVerifyCode(Activity activity, CancelType cancelType, String username, String verifyCode, String mobile,
                                ApiRequest.ApiCallback<Object> callback, RequestDismissListener dismissListener) {
        RequestType requestType = RequestType.CHECK_VERIFY_CODE;
        // This is one of the methods that forward a dismiss listener; the listener hears
        // RESULT_DONE when a response arrives, or a cancel code when the back key or
        // onRequestFinished ends the request.
        showLoadingDialog(activity, requestType, cancelType, dismissListener);
        netClient.checkVerifyCode(username, verifyCode, mobile, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 根据服务器时间修正本地保存的时间
     *
     * @param callback 回调
     */
    public void correctLocalSavedTime(Activity activity, CancelType cancelType, ApiRequest.ApiCallback<Long> callback) {
        RequestType requestType = RequestType.CORRECT_LOCAL_SAVED_TIME_WITH_SERVER;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.getServerTime(new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 同步账号列表
     *
     * @param sn       令牌序列号
     * @param callback 回调
     */
    public void syncAccountList(Activity activity, CancelType cancelType, String sn, ApiRequest.ApiCallback<List<Account>> callback, RequestDismissListener dismissListener) {
        RequestType requestType = RequestType.SYNC_ACCOUNT_LIST;
        showLoadingDialog(activity, requestType, cancelType, dismissListener);
        netClient.findUserAccounts(sn, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 根据绑定的产品ID获取产品名称
     *
     * @param productId 绑定的产品ID
     * @param callback  回调
     */
    public void getProductName(Activity activity, CancelType cancelType, String productId, ApiRequest.ApiCallback<String> callback) {
        RequestType requestType = RequestType.GET_PRODUCT_NAME_BY_PRODUCT_ID;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.getProductName(productId, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 根据手机号密码登录获取Token
     * @param activity 请求要展示的activity
     * @param cancelType 取消类型
     * @param username 用户名
     * @param password 密码
     * @param callback 回调
     */
    public void mobileLoginForToken(Activity activity, CancelType cancelType, String username, String password, ApiRequest.ApiCallback<Token> callback) {
        RequestType requestType = RequestType.MOBILE_LOGIN_FOR_TOKEN;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.mobileLogin(username, password, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 获取登录秘钥
     */
    public void getLoginKey(Activity activity, CancelType cancelType, ApiRequest.ApiCallback<String> callback) {
        RequestType requestType = RequestType.GET_LOGIN_KEY;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.getLoginKey(new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * 认证扫描二维码登录
     */
    public void verifyQrCodeLogin(Activity activity, CancelType cancelType, String userId, String mobile, QRCodeContent qrCodeContent, String token, ApiRequest.ApiCallback<Object> callback) {
        RequestType requestType = RequestType.VERIFY_QR_CODE_LOGIN;
        showLoadingDialog(activity, requestType, cancelType, null);
        netClient.verifyQrCodeLogin(userId, mobile, qrCodeContent, token, new ResponseCallbackWrapper<>(callback, requestType));
    }
    
    /**
     * Queries the lock state for username and passes the FrozenStatus result to callback;
     * dismissListener is told when the loading dialog goes away.
     */
    public void updateAccountLockStatus(Activity activity, CancelType cancelType, String username, ApiRequest.ApiCallback<FrozenStatus> callback,
                                        RequestDismissListener dismissListener) {
        RequestType requestType = RequestType.UPDATE_ACCOUNT_LOCK_STATUS;
        showLoadingDialog(activity, requestType, cancelType, dismissListener);
        netClient.getAccountLockStatus(username, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * Asks the server to lock the account identified by userName, userId and mobile; the result
     * goes to callback.
     */
    public void lockAccount(Activity activity, CancelType cancelType, String userName, String userId,
                            String mobile, ApiRequest.ApiCallback<Object> callback, RequestDismissListener dismissListener) {
        RequestType requestType = RequestType.LOCK_ACCOUNT;
        showLoadingDialog(activity, requestType, cancelType, dismissListener);
        netClient.lockAccount(userName, userId, mobile, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * Asks the server to unlock the account, sending verifyCode with the account identifiers; the
     * result goes to callback.
     */
    public void unlockAccount(Activity activity, CancelType cancelType, String userName, String userId, String mobile,
                              String verifyCode, ApiRequest.ApiCallback<Object> callback, RequestDismissListener dismissListener) {
        RequestType requestType = RequestType.UNLOCK_ACCOUNT;
        showLoadingDialog(activity, requestType, cancelType, dismissListener);
        netClient.unlockAccount(userName, userId, mobile, verifyCode, new ResponseCallbackWrapper<>(callback, requestType));
    }

    /**
     * Replaces any entry for the same type: a dialog still showing from an earlier call of this
     * type is dismissed, and putEntry overwrites its cancel type and listener. The entry is stored
     * and the key listener attached before show(), so a back press on the new dialog always finds
     * its state.
     */
    private void showLoadingDialog(Activity activity, RequestType requestType,
                                   CancelType cancelType, RequestDismissListener dismissListener) {
        Dialog previous = stateCache.getDialog(requestType);
        if (previous != null && previous.isShowing()) {
            previous.dismiss();
        }
        Dialog loadingDialog = LoadingDialogFactory.create(activity);
        stateCache.putEntry(requestType, loadingDialog, cancelType, dismissListener);
        loadingDialog.setOnKeyListener(new CancelKeyListener(requestType));
        loadingDialog.show();
    }

    /**
     * Ends a request from outside, the same way the back key does: dismisses the dialog, cancels
     * the network call only for CANCEL_REQUEST_AND_LOADING, reports the cancel code to the dismiss
     * listener and drops the entry. With no entry for the type, the cancel type is null, so
     * nothing is cancelled, no listener is called and removal changes nothing.
     */
    public void onRequestFinished(RequestType requestType) {
        Dialog dialog = stateCache.getDialog(requestType);
        if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
        }
        CancelType cancelType = stateCache.getCancelType(requestType);
        if (cancelType == CancelType.CANCEL_REQUEST_AND_LOADING) {
            netClient.cancelRequest(requestType);
        }
        if (stateCache.getDismissListener(requestType) != null) {
            stateCache.getDismissListener(requestType).onResult(RequestDismissListener.toResultCode(cancelType));
        }
        stateCache.removeEntry(requestType);
    }

    /**
     * Adapts the caller's callback so the loading state is cleared before the caller sees the
     * result. After a CANCEL_LOADING back-key cancel the call keeps running; its later response
     * finds no entry, so only the caller's callback fires.
     */
    class ResponseCallbackWrapper<T> implements ApiRequest.ApiCallback<T> {
        private ApiRequest.ApiCallback<T> callback;
        private RequestType requestType;

        ResponseCallbackWrapper(ApiRequest.ApiCallback<T> callback, RequestType requestType) {
            this.callback = callback;
            this.requestType = requestType;
        }

        @Override
        public void onSuccess(ApiResult<T> result) {
            Dialog loadingDialog = stateCache.getDialog(requestType);
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (stateCache.getDismissListener(requestType) != null) {
                stateCache.getDismissListener(requestType).onResult(RequestDismissListener.RESULT_DONE);
            }
            // The entry is removed before forwarding, so a new request of the same type started
            // inside the callback keeps its fresh entry; in the reverse order, that new entry
            // would be erased.
            stateCache.removeEntry(requestType);
            callback.onSuccess(result);
        }

        @Override
        public void onFailure(ApiResult<Object> result) {
            Dialog loadingDialog = stateCache.getDialog(requestType);
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (stateCache.getDismissListener(requestType) != null) {
                stateCache.getDismissListener(requestType).onResult(RequestDismissListener.RESULT_DONE);
            }
            // Same order and reason as onSuccess; the listener also gets RESULT_DONE on failure,
            // so it cannot tell the two outcomes apart.
            stateCache.removeEntry(requestType);
            callback.onFailure(result);
        }
    }

    /**
     * Attached to each loading dialog so that the back key cancels the request according to the
     * stored cancel type.
     */
    class CancelKeyListener implements Dialog.OnKeyListener {
        private RequestType requestType;

        CancelKeyListener(RequestType requestType) {
            this.requestType = requestType;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Acts only on release of BACK, so one press triggers the cancel once; returning true
            // consumes the event, while false leaves every other key to default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                CancelType cancelType = stateCache.getCancelType(requestType);
                if (cancelType == CancelType.CANCEL_REQUEST_AND_LOADING) {
                    netClient.cancelRequest(requestType);
                }
                if (stateCache.getDismissListener(requestType) != null) {
                    stateCache.getDismissListener(requestType).onResult(RequestDismissListener.toResultCode(cancelType));
                }
                stateCache.removeEntry(requestType);
                return true;
            }
            return false;
        }
    }

    /**
     * Result codes reported: RESULT_DONE when a response arrived, or toResultCode of the entry's
     * cancel type when the back key or onRequestFinished ended the request.
     */
    public static abstract class RequestDismissListener {
        public static final int RESULT_NONE = -1;
        public static final int RESULT_DONE = 1;
        public static final int RESULT_CANCEL_LOADING = 2;
        public static final int RESULT_CANCEL_REQUEST_AND_LOADING = 3;

        /**
         * Maps a cancel type to its result code; null, as when no entry exists, gives RESULT_NONE.
         */
        public static int toResultCode(CancelType cancelType) {
            if (cancelType == CancelType.CANCEL_REQUEST_AND_LOADING) {
                return RESULT_CANCEL_REQUEST_AND_LOADING;
            } else if (cancelType == CancelType.CANCEL_LOADING) {
                return RESULT_CANCEL_LOADING;
            } else {
                return RESULT_NONE;
            }
        }

        public abstract void onResult(int resultCode);
    }

    /**
     * CANCEL_LOADING only closes the dialog and leaves the call running;
     * CANCEL_REQUEST_AND_LOADING also calls cancelRequest for the type.
     */
    public enum CancelType {
        CANCEL_LOADING,
        CANCEL_REQUEST_AND_LOADING
    }

    /**
     * Three maps with the same keys, written and cleared together, so a type has all three values
     * or none. Every method is synchronized on the cache, which keeps the three puts or removes of
     * one entry from interleaving with reads.
     */
    static class RequestStateCache {
        private Map<RequestType, CancelType> cancelTypeCache = new HashMap<>();
        private Map<RequestType, Dialog> loadingDialogCache = new HashMap<>();
        private Map<RequestType, RequestDismissListener> dismissListenerCache = new HashMap<>();

        public RequestStateCache() {}

        public synchronized void putEntry(RequestType requestType, Dialog dialog, CancelType cancelType, RequestDismissListener dismissListener) {
            cancelTypeCache.put(requestType, cancelType);
            loadingDialogCache.put(requestType, dialog);
            // A null listener is stored as given; getDismissListener then returns null, and every
            // caller checks for that.
            dismissListenerCache.put(requestType, dismissListener);
        }

        public synchronized void removeEntry(RequestType requestType) {
            loadingDialogCache.remove(requestType);
            cancelTypeCache.remove(requestType);
            dismissListenerCache.remove(requestType);
            // Logs the whole cache contents at debug level after every removal.
            LOG.debug(toString());
        }

        public synchronized CancelType getCancelType(RequestType requestType) {
            return cancelTypeCache.get(requestType);
        }

        public synchronized Dialog getDialog(RequestType requestType) {
            return loadingDialogCache.get(requestType);
        }

        public synchronized RequestDismissListener getDismissListener(RequestType requestType) {
            return dismissListenerCache.get(requestType);
        }

        @Override
        public String toString() {
            return "CacheInfo{" +
                    "cancelTypeCache=" + cancelTypeCache +
                    ", loadingDialogCache=" + loadingDialogCache +
                    ", dialogDismissListenerCache=" + dismissListenerCache +
                    '}';
        }
    }
}

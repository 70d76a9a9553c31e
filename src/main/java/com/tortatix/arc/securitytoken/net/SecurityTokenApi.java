/*
 * Sends the token app's requests to its server and delivers typed results to callbacks. The
 * requests cover login, verification codes, device bind and unbind, account lock and unlock, QR
 * login, message fetch and read logs, server time, the background image and update checks. One
 * shared instance owns a Volley RequestQueue, and its HurlStack can swap every URL's scheme and
 * host for a base taken from a JVM system property. Most calls follow the same path: checkNetwork
 * aborts with a failure result when offline; otherwise the call fills a parameter map, adds a
 * "sign" entry computed from the values already present, and wraps everything in an ApiRequest
 * with a Gson TypeToken for the expected payload. It then sets a retry policy and a RequestType
 * tag and queues the request. The tags let cancelRequest and cancelCheckSoftUpdate drop pending
 * calls of one kind.
 */
package com.tortatix.arc.securitytoken.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.AnalyticsConfig;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.BackgroundImage;
import com.tortatix.arc.securitytoken.bean.FrozenStatus;
import com.tortatix.arc.securitytoken.bean.Message;
import com.tortatix.arc.securitytoken.bean.QRCodeContent;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.bean.Token;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiRequest.ApiCallback;
import com.tortatix.arc.securitytoken.update.Upgrade;
import com.tortatix.arc.securitytoken.util.AccountValidator;
import com.tortatix.arc.securitytoken.util.DeviceInfoUtils;
import com.tortatix.arc.securitytoken.util.DownloadGuard;
import com.tortatix.arc.securitytoken.util.Md5Util;
import com.tortatix.arc.securitytoken.util.StringUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only a private constructor, so every caller shares the single queue and context created
 * through getInstance.
 */
public final class SecurityTokenApi {
    /**
     * Sent as "os" in all device parameter sets; the message endpoints also hash the same literal
     * text into their signature.
     */
    private final static String PLATFORM_ANDROID = "android";
    /**
     * Created lazily in getInstance under the class lock and kept for the life of the process.
     */
    private static SecurityTokenApi instance;
    private final static Logger logger = Logger.getLogger(SecurityTokenApi.class.getCanonicalName());
    /**
     * Used by applyDefaultTimeout; with one retry and backoff 1 the second attempt waits twice as
     * long, so 8000 ms becomes 16000 ms.
     */
    private static final int DEFAULT_TIMEOUT_MS = 8000;
    /**
     * Used only by bindDevice and unbindDevice, giving 40000 ms for the first attempt and 80000 ms
     * for the retry.
     */
    private static final int LONG_TIMEOUT_MS = 40000;
    /** JVM 系统属性：服务器基地址，如 http://127.0.0.1:8080；设置后每个请求地址的协议和主机都换成它 */
    static final String SERVER_PROPERTY = "securitytoken.server";
    /**
     * Always the application context, because getInstance passes context.getApplicationContext()
     * to the constructor.
     */
    private Context context;
    /**
     * Assigned only in the constructor; every request method adds to it without checking.
     */
    private RequestQueue requestQueue;

    public interface UpgradeListener {
        void onUpgrade(Upgrade upgrade);
    }

    private SecurityTokenApi(Context context) {
        this.context = context;

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // default trust managers validate the server certificate chain
            sc.init(null, null, new java.security.SecureRandom());
            // Passes the rewriter (null when the property is unset, which leaves URLs as written)
            // and sc's socket factory to HurlStack, so every request from this queue opens its
            // connections through that factory.
            requestQueue = Volley.newRequestQueue(context, new HurlStack(urlRewriter(System.getProperty(SERVER_PROPERTY)), sc.getSocketFactory()));
        } catch (KeyManagementException e) {
            // Both setup exceptions are only printed, so construction always finishes, but
            // requestQueue is then left unassigned.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param base 服务器基地址；为空时返回 null，请求地址保持不变
     */
    static HurlStack.UrlRewriter urlRewriter(String base) {
        // A blank or whitespace-only base gives no rewriter, so every request goes to the host
        // written in its URL.
        if (base == null || base.trim().isEmpty()) {
            return null;
        }
        final String server = base.trim().replaceAll("/+$", "");
        return new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                int path = originalUrl.indexOf('/', originalUrl.indexOf("://") + 3);
                return server + (path < 0 ? "" : originalUrl.substring(path));
            }
        };
    }

    /**
     * Synchronized, so concurrent first calls build one instance; after that the context argument
     * is ignored and the first one stays.
     */
    public static synchronized SecurityTokenApi getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityTokenApi(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A fresh map for each request, because sign() reads every entry present and must not see
     * leftovers from another call.
     */
    private static Map<String, String> newParamMap() {
        return new HashMap<String, String>();
    }

    /**
     * 返回4位随机大小写字母
     */
    private final static String randomNonce() {
        String letters = "ALMklmnByzNKoOCDEwdstuvRSTefghixPQFGHIJpqrUVWXYZabcj";
        StringBuilder result = new StringBuilder();
        // Math.random() is below 1.0, so each index lands in [0, letters.length()) and the result
        // always has exactly four characters from that string.
        for (int i = 0; i < 4; i++) {
            int index = (int) (Math.random() * letters.length());
            result.append(letters.charAt(index));
        }
        return result.toString();
    }

    /**
     * Keys HmacMD5 with the key's bytes in the platform default charset and returns the 16-byte
     * MAC as 32 lowercase hex digits; any failure is printed and gives "".
     */
    private static final String hmacMd5(String key, byte[] data) {
        try {
            Mac hmacMd5 = Mac.getInstance("HmacMD5");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacMD5");
            hmacMd5.init(secretKey);
            hmacMd5.update(data);
            return new String(org.apache.commons.codec.binary.Hex.encodeHex(hmacMd5.doFinal()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sorts the keys in natural String order and joins only the values, with no separators, then
     * appends a fixed suffix and hashes with Md5Util. For {username:"u", password:"p"} the keys
     * sort as password, username, so the input is "pu" plus the suffix. Callers must put every
     * other field first and add "sign" last, so the signature never covers itself. A null value is
     * appended as the text "null".
     */
    private static final String sign(Map<String, String> paramMap) {
        Set<String> keySet = paramMap.keySet();
        SortedSet<String> orderSet = new TreeSet<String>(keySet);
        Iterator<String> it = orderSet.iterator();
        StringBuilder src = new StringBuilder();
        while (it.hasNext()) {
            String paramName = it.next();
            // Logs each parameter name, not its value, at error level.
            logger.error("paramName=" + paramName);
            String paramVal = paramMap.get(paramName);
            src.append(paramVal);
        }
        src.append("YOUR_API_SIGN_KEY");
        return Md5Util.md5(src.toString());
    }


    /**
     * Missing fields fall back to optString's "" and optInt/optLong's 0; only malformed JSON
     * returns null, which checkSoftUpdate then passes to its listener.
     */
    static Upgrade parseUpgrade(String rs) {
        Upgrade upgrade = new Upgrade();
        try {
            JSONObject jo = new JSONObject(rs);
            upgrade.setApkUrl(jo.optString("apkUrl"));
            upgrade.setMinVersionCode(jo.optInt("minVersionCode"));
            upgrade.setNewVersionCode(jo.optInt("newVersionCode"));
            upgrade.setNewVersionName(jo.optString("newVersionName"));
            upgrade.setDescription(jo.optString("description"));
            upgrade.setBadVersion(jo.optString("badVersion"));
            upgrade.setTime(jo.optLong("time"));
            upgrade.setMd5(jo.optString("md5"));
            return upgrade;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Allows one retry, and a backoff multiplier of 1 doubles the timeout for it; the 5000 ms
     * callers therefore wait at most about 5 s plus 10 s.
     */
    private void applyRetryPolicy(StringRequest stringReq, int timeoutMs) {
        stringReq.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1f));
    }

    private void applyDefaultTimeout(StringRequest stringReq) {
        applyRetryPolicy(stringReq, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Signs an empty map, so the signature is the MD5 of the fixed suffix alone.
     */
    void getInitParams(final ApiCallback<String> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = newParamMap();
        paramMap.put("sign", sign(paramMap));
        ApiRequest<String> request = new ApiRequest<String>("https://account.example/api/mobiletoken.do?method=getInitParams",
                paramMap, callback, new TypeToken<ApiResult<String>>() {
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept-Encoding", "identity");
                return headers;
            }
        };
        applyDefaultTimeout(request);
        // A tag of INIT lets cancelRequest(RequestType.INIT) drop this request while it is still
        // pending.
        request.setTag(RequestType.INIT);
        requestQueue.add(request);
    }

    /**
     * capTicket and secCode are stored as given; if either is null, sign() hashes the text "null"
     * in its place.
     */
    void login(String username, String password, String capTicket, String secCode, ApiCallback<Account> loginCallback) {
        if (checkNetwork(loginCallback)) return;

        Map<String, String> paramMap = newParamMap();
        paramMap.put("username", username);
        paramMap.put("password", password);
        paramMap.put("capTicket", capTicket);
        paramMap.put("secCode", secCode);

        // Added after all four credentials, so the signature covers them but not itself.
        paramMap.put("sign", sign(paramMap));
        ApiRequest<Account> request = new ApiRequest<Account>("https://account.example/api/mobiletoken.do?method=loginV2",
                paramMap, loginCallback, new TypeToken<ApiResult<Account>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.LOGIN);
        requestQueue.add(request);
    }

    /**
     * Volley matches the tag by identity, which works because RequestType constants are
     * singletons. Cancelled requests deliver no callback, so callers must not wait for one.
     */
    void cancelRequest(RequestType requestType) {
        logger.error(" cancelRequest  requestType.toString()=" + requestType.toString());
        requestQueue.cancelAll(requestType);
    }

    void sendVerifyCode(final String username, final String countryCode, final String mobile,
                        final ApiCallback<Object> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = newParamMap();
        paramMap.put("username", username);
        // An empty country code is left out of the map, so it is neither sent nor hashed into the
        // signature.
        if (!AccountValidator.isEmpty(countryCode)) {
            paramMap.put("countrycode", countryCode);
        }
        // A null mobile is sent and signed as "" rather than as the text "null".
        paramMap.put("mobile", mobile == null ? "" : mobile);
        paramMap.put("force", "1");
        paramMap.put("sign", sign(paramMap));
        ApiRequest<Object> request = new ApiRequest<Object>("https://account.example/api/mobiletoken.do?method=sendCode",
                paramMap, callback, new TypeToken<ApiResult<Object>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.SEND_VERIFY_CODE);
        requestQueue.add(request);
    }

    void checkVerifyCode(final String username, String vcode, String mobile, final ApiCallback<Object> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = newParamMap();
        paramMap.put("username", username);
        paramMap.put("code", vcode);
        paramMap.put("mobile", mobile == null ? "" : mobile);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<Object> request = new ApiRequest<Object>("https://account.example/api/mobiletoken.do?method=checkCode",
                paramMap, callback, new TypeToken<ApiResult<Object>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.CHECK_VERIFY_CODE);
        requestQueue.add(request);
    }

    /**
     * A missing serial number from TokenStorage is sent as "". addDeviceParams runs before sign()
     * so the signature also covers model, os, version, resolution, mac, build and channelid.
     */
    void bindDevice(String username, String mobile, String code, final ApiCallback<SNInfo> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = newParamMap();
        String sn = TokenStorage.getSerialNumber(context);
        sn = sn == null ? "" : sn;
        paramMap.put("username", username);
        paramMap.put("mobile", mobile);
        paramMap.put("code", code);
        paramMap.put("sn", sn);
        addDeviceParams(paramMap);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<SNInfo> request = new ApiRequest<SNInfo>("https://account.example/api/mobiletoken.do?method=bind",
                paramMap, callback, new TypeToken<ApiResult<SNInfo>>() {
        });
        // Binding uses the long policy: 40000 ms for the first attempt and 80000 ms for the one
        // retry.
        applyRetryPolicy(request, LONG_TIMEOUT_MS);
        request.setTag(RequestType.BIND);
        requestQueue.add(request);
    }

    /**
     * Builds the same fields as bindDevice, including the device fields and the "" fallback for a
     * missing serial; only the endpoint differs.
     */
    void unbindDevice(String username, String mobile, String code, final ApiCallback<Object> callback) {
        if (checkNetwork(callback)) return;
        Map<String, String> paramMap = newParamMap();
        String sn = TokenStorage.getSerialNumber(context);
        sn = sn == null ? "" : sn;
        paramMap.put("username", username);
        paramMap.put("code", code);
        paramMap.put("mobile", mobile);
        paramMap.put("sn", sn);
        addDeviceParams(paramMap);
        paramMap.put("sign", sign(paramMap));

        ApiRequest<Object> request = new ApiRequest<Object>("https://account.example/api/mobiletoken.do?method=unbind",
                paramMap, callback, new TypeToken<ApiResult<Object>>() {
        });
        applyRetryPolicy(request, LONG_TIMEOUT_MS);
        request.setTag(RequestType.UNBIND);
        requestQueue.add(request);
    }

    void getServerTime(final ApiCallback<Long> callback) {
        if (checkNetwork(callback)) return;

        StringRequest request = new StringApiRequest(Request.Method.GET,
                "https://account.example/api/mobiletoken.do?method=gettime",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String rs) {
                        // A null or empty body, or a null callback, ends the call with no callback
                        // at all.
                        if (callback != null && rs != null && !"".equals(rs)) {
                            ApiResult<Long> result;
                            try {
                                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                                result = gson.fromJson(rs, new TypeToken<ApiResult<Long>>() {
                                }.getType());
                                callback.onSuccess(result);
                            } catch (Exception e) {
                                ApiResult<Object> errorInfo = new ApiResult<Object>(-100, "请求失败，请重试！");
                                callback.onFailure(errorInfo);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    if (error instanceof TimeoutError) {
                        ApiResult<Object> errorInfo = new ApiResult<Object>(-100, "请求失败，请重试！");
                        callback.onFailure(errorInfo);
                    } else {
                        // Errors other than a timeout use CODE_TRANSPORT_ERROR and carry Volley's
                        // message, which can be null.
                        ApiResult<Object> errorInfo = new ApiResult<Object>(ApiResult.CODE_TRANSPORT_ERROR, error.getMessage());
                        callback.onFailure(errorInfo);
                    }
                }
            }
        });
        // Gives 5000 ms and then 10000 ms for the retry, because DefaultRetryPolicy doubles the
        // timeout with backoff 1.
        applyRetryPolicy(request, 5000);
        request.setTag(RequestType.CORRECT_LOCAL_SAVED_TIME_WITH_SERVER);
        requestQueue.add(request);
    }

    void findUserAccounts(String sn, final ApiCallback<List<Account>> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = new HashMap<String, String>();
        // The serial number is passed in by the caller instead of being read from TokenStorage, so
        // it is sent and signed as given, null included.
        paramMap.put("sn", sn);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<List<Account>> request = new ApiRequest<List<Account>>("https://account.example/api/mobiletoken.do?method=findUser",
                paramMap, callback, new TypeToken<ApiResult<List<Account>>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.SYNC_ACCOUNT_LIST);
        requestQueue.add(request);
    }

    void getProductName(String productId, final ApiCallback<String> callback) {

        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = new HashMap<String, String>();
        // The only field besides the signature, so the hash input is productId followed by the
        // fixed suffix.
        paramMap.put("productid", productId);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<String> request = new ApiRequest<String>("https://account.example/api/mobiletoken.do?method=getProductName",
                paramMap, callback, new TypeToken<ApiResult<String>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.GET_PRODUCT_NAME_BY_PRODUCT_ID);
        requestQueue.add(request);
    }

    void mobileLogin(String username, String password, final ApiCallback<Token> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("username", username);
        paramMap.put("password", password);
        // Uses the stored serial number, or "" when none is saved, and it is included in the
        // signature next to the credentials.
        String sn = TokenStorage.getSerialNumber(context);
        sn = sn == null ? "" : sn;
        paramMap.put("sn", sn);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<Token> request = new ApiRequest<Token>("https://account.example/api/mobiletoken.do?method=mobileLogin",
                paramMap, callback, new TypeToken<ApiResult<Token>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.MOBILE_LOGIN_FOR_TOKEN);
        requestQueue.add(request);
    }

    void getLoginKey(final ApiCallback<String> callback) {
        if (checkNetwork(callback)) return;

        // Sent with no fields at all, not even "sign", unlike the other calls to this endpoint.
        Map<String, String> paramMap = new HashMap<String, String>();
        ApiRequest<String> request = new ApiRequest<String>("https://account.example/api/mobiletoken.do?method=getLoginKey",
                paramMap, callback, new TypeToken<ApiResult<String>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.GET_LOGIN_KEY);
        requestQueue.add(request);
    }

    public void scanQrCode(final ApiCallback<Object> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = new HashMap<String, String>();
        // Sends the device fields with empty userid and mobile.
        addCommonParams(paramMap, "", "");
        paramMap.put("sign", sign(paramMap));
        ApiRequest<Object> request = new ApiRequest<Object>("https://account.example/api/mobiletoken.do?method=scanqrcode",
                paramMap, callback, new TypeToken<ApiResult<Object>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.LOG_SCAN_QR_CODE);
        requestQueue.add(request);

    }

    /**
     * qrCodeContent must not be null, because its parameters are copied first.
     */
    void verifyQrCodeLogin(String userId, String mobile, QRCodeContent qrCodeContent, String token, final ApiCallback<Object> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = new HashMap<String, String>();

        paramMap.putAll(qrCodeContent.getParams());
        // Added after the QR fields, so token and the common fields replace any QR parameter with
        // the same key (for example "sn" or "mobile") before signing.
        paramMap.put("token", token);
        addCommonParams(paramMap, userId, mobile);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<Object> request = new ApiRequest<Object>("https://account.example/api/mobiletoken.do?method=qrcodeLogin",
                paramMap, callback, new TypeToken<ApiResult<Object>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.VERIFY_QR_CODE_LOGIN);
        requestQueue.add(request);
    }

    void getAccountLockStatus(String username, final ApiCallback<FrozenStatus> callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("username", username);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<FrozenStatus> request = new ApiRequest<FrozenStatus>("https://account.example/api/mobiletoken.do?method=getlock",
                paramMap, callback, new TypeToken<ApiResult<FrozenStatus>>() {
        });
        // Gives 5000 ms and then 10000 ms for the retry, shorter than the other signed calls.
        applyRetryPolicy(request, 5000);
        request.setTag(RequestType.UPDATE_ACCOUNT_LOCK_STATUS);
        requestQueue.add(request);
    }

    void lockAccount(String username, String userId, String mobile, ApiCallback callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("username", username);
        addCommonParams(paramMap, userId, mobile);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<Object> request = new ApiRequest<Object>("https://account.example/api/mobiletoken.do?method=lock",
                paramMap, callback, new TypeToken<ApiResult<Object>>() {
        });
        // Gives 15000 ms and then 30000 ms for the retry.
        applyRetryPolicy(request, 15000);
        request.setTag(RequestType.LOCK_ACCOUNT);
        requestQueue.add(request);
    }

    void unlockAccount(String username, String userId, String mobile,
                       String code, ApiCallback callback) {
        if (checkNetwork(callback)) return;

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("username", username);
        paramMap.put("code", code);
        addCommonParams(paramMap, userId, mobile);
        paramMap.put("sign", sign(paramMap));
        ApiRequest<Object> request = new ApiRequest<Object>("https://account.example/api/mobiletoken.do?method=unlock",
                paramMap, callback, new TypeToken<ApiResult<Object>>() {
        });
        applyDefaultTimeout(request);
        request.setTag(RequestType.UNLOCK_ACCOUNT);
        requestQueue.add(request);
    }

    // 更新设备信息
    private void addCommonParams(Map<String, String> paramMap, String userid, String mobile) {
        // Here "version" carries the SDK level and "build" carries the app version name;
        // getMessages uses different keys for these values.
        String sysVersion = "" + android.os.Build.VERSION.SDK_INT;
        String serialNumber = TokenStorage.getSerialNumber(context);
        serialNumber = serialNumber == null ? "" : serialNumber;
        paramMap.put("sn", serialNumber);
        paramMap.put("model", DeviceInfoUtils.getModel());
        paramMap.put("os", PLATFORM_ANDROID);
        paramMap.put("version", sysVersion);
        paramMap.put("resolution", DeviceInfoUtils.getResolution(context));
        paramMap.put("ip", DeviceInfoUtils.getIpAddress(context));
        paramMap.put("mac", DeviceInfoUtils.getMacAddress(context));

        String versionName = "";
        try {
            // If the package lookup fails, "build" is sent as "", and the request still goes out.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        paramMap.put("build", versionName);// 程序版本号

        // userid and mobile are stored exactly as passed; a null value ends up in the map and
        // sign() hashes it as "null".
        paramMap.put("userid", userid);
        String channel = AnalyticsConfig.getChannel(context);
        // A null channel becomes "" so the signature never contains "null" for it.
        channel = null != channel ? channel : "";
        paramMap.put("channelid", channel);

        paramMap.put("mobile", mobile);
    }


    public void getMessages(final String lastMsgId, final String bindUidStr, final ApiCallback<List<Message>> callback) {
        if (checkNetwork(callback)) return;

        try {
            Map<String, String> paramMap = newParamMap();
            String sysVersion = "" + android.os.Build.VERSION.SDK_INT;
            String serialNumber = TokenStorage.getSerialNumber(context);
            serialNumber = serialNumber == null ? "" : serialNumber;
            paramMap.put("sn", serialNumber);
            paramMap.put("model", DeviceInfoUtils.getModel());
            paramMap.put("os", PLATFORM_ANDROID);
            // Uses "osversion", "version" for the app version name and "channelId", not the key
            // names in addCommonParams.
            paramMap.put("osversion", sysVersion);
            paramMap.put("resolution", DeviceInfoUtils.getResolution(context));
            paramMap.put("ip", DeviceInfoUtils.getIpAddress(context));
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            paramMap.put("mac", DeviceInfoUtils.getMacAddress(context));
            paramMap.put("version", version);
            paramMap.put("bind_uids", bindUidStr);

            String channel = AnalyticsConfig.getChannel(context);
            channel = null != channel ? channel : "";
            paramMap.put("channelId", channel);
            paramMap.put("max_message_id", lastMsgId);
            // Does not use sign(): it hashes max_message_id, "android", the SDK level and the
            // fixed suffix. For lastMsgId "120" on SDK 30 the input is "120android30" followed by
            // the suffix, so the other fields are not covered.
            paramMap.put("sign", Md5Util.md5(paramMap.get("max_message_id") + "android" + sysVersion + "YOUR_API_SIGN_KEY"));
            ApiRequest<List<Message>> request = new ApiRequest<List<Message>>("https://message.example/getmsg", paramMap, callback, new TypeToken<ApiResult<List<Message>>>() {
            });
            applyDefaultTimeout(request);
            request.setTag(RequestType.UPDATE_MESSAGE);
            requestQueue.add(request);

        } catch (Exception e) {
            // Any exception here, including a failed package lookup, is only printed: no request
            // is queued and the callback is never called.
            e.printStackTrace();
        }
    }

    public void uploadMessageReadLog(String bindUidStr, String messageId, String loginUserId, String readTime, final ApiCallback<Object> callback) {
        if (checkNetwork(callback)) return;

        try {
            Map<String, String> paramMap = newParamMap();
            String sysVersion = "" + android.os.Build.VERSION.SDK_INT;
            String serialNumber = TokenStorage.getSerialNumber(context);
            serialNumber = serialNumber == null ? "" : serialNumber;
            // Fixed at "-1" because the signature below reads this key; the hash input is always
            // "-1android" plus the SDK level and the suffix.
            paramMap.put("max_message_id", "-1");
            paramMap.put("sn", serialNumber);
            paramMap.put("model", DeviceInfoUtils.getModel());
            paramMap.put("os", PLATFORM_ANDROID);
            paramMap.put("osversion", sysVersion);
            paramMap.put("resolution", DeviceInfoUtils.getResolution(context));
            paramMap.put("ip", DeviceInfoUtils.getIpAddress(context));
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            paramMap.put("mac", DeviceInfoUtils.getMacAddress(context));
            paramMap.put("version", version);
            paramMap.put("bind_uids", bindUidStr);

            String channel = AnalyticsConfig.getChannel(context);
            channel = null != channel ? channel : "";
            paramMap.put("channelId", channel);
            paramMap.put("messageid", messageId);
            paramMap.put("message", loginUserId);
            paramMap.put("logtime", readTime);

            paramMap.put("sign", Md5Util.md5(paramMap.get("max_message_id") + "android" + sysVersion + "YOUR_API_SIGN_KEY"));
            // Goes to the same endpoint as getMessages; the extra messageid, message and logtime
            // fields are what make it a read log.
            ApiRequest<Object> request = new ApiRequest<Object>("https://message.example/getmsg", paramMap, callback,
                    new TypeToken<ApiResult<Object>>() {
                    });
            applyDefaultTimeout(request);
            request.setTag(RequestType.UPLOAD_MESSAGE_READ_LOG);
            requestQueue.add(request);

        } catch (Exception e) {
            // As in getMessages, a failure while building the request only prints the stack trace
            // and leaves the callback uncalled.
            e.printStackTrace();
        }
    }

    /**
     * Skips checkNetwork, so when offline the failure arrives through the error listener. Success
     * always calls onSuccess, even when parsing produced an empty result.
     */
    public void getAdImage(final ApiCallback<BackgroundImage> callback) {
        StringApiRequest request = new StringApiRequest(
                Request.Method.GET,
                "http://static.example/phonekey/phone_key_background.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (callback != null) {
                            callback.onSuccess(parseAdImage(response));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Every transport error becomes code -100 with an empty message.
                    callback.onFailure(new ApiResult<Object>(-100,
                            ""));
                }
            }
        });

        applyDefaultTimeout(request);
        request.setTag(RequestType.UPDATE_AD_IMAGE);
        requestQueue.add(request);
    }


    /**
     * A null or empty body, or a Gson failure, gives a new empty ApiResult instead of an
     * exception.
     */
    private ApiResult<BackgroundImage> parseAdImage(String response) {
        logger.debug("backGroundImage:" + response);
        if (response != null && !"".equals(response)) {
            try {
                // Only @Expose-annotated fields are read from the JSON.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                        .create();
                return gson.fromJson(response,
                        new TypeToken<ApiResult<BackgroundImage>>() {
                        }
                                .getType());
            } catch (Exception e) {
                e.printStackTrace();
                return new ApiResult<BackgroundImage>();
            }
        }
        return new ApiResult<BackgroundImage>();
    }

    /**
     * The package lookup runs first, so if it throws, none of these fields are added. The caller
     * then signs and sends the request without them. Unlike addCommonParams, it adds no "ip", "sn"
     * or "userid".
     */
    private void addDeviceParams(Map<String, String> paramMap) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; // 程序版本号
            paramMap.put("model", DeviceInfoUtils.getModel());
            paramMap.put("os", PLATFORM_ANDROID);
            paramMap.put("version", "" + Build.VERSION.SDK_INT);
            paramMap.put("resolution", DeviceInfoUtils.getResolution(context));
            paramMap.put("mac", DeviceInfoUtils.getMacAddress(context));
            paramMap.put("build", version);
            String channel = AnalyticsConfig.getChannel(context);
            channel = null != channel ? channel : "";
            paramMap.put("channelid", channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the network is down, which tells the caller to return; the callback (if
     * any) has already received CODE_NO_NETWORK.
     */
    private boolean checkNetwork(ApiCallback callback) {
        if (!DownloadGuard.getInstance(context).isNetworkAvailable()) {
            if (null != callback) {
                ApiResult<Object> result = new ApiResult<Object>(ApiResult.CODE_NO_NETWORK, "no net work avaliable!");
                callback.onFailure(result);
            }
            return true;
        }
        return false;
    }

    /**
     * Skips checkNetwork, and listener must be non-null. The listener receives null for a blank
     * body, a transport error or malformed JSON, and a filled Upgrade otherwise.
     */
    public void checkSoftUpdate(final UpgradeListener listener) {
        StringApiRequest request = new StringApiRequest(Request.Method.GET, getUpdateUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!StringUtils.isBlank(response)) {
                            listener.onUpgrade(parseUpgrade(response));
                        } else {
                            listener.onUpgrade(null);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                logger.error(error.getMessage());
                listener.onUpgrade(null);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Copies the headers so the original response is not changed. Removing Expires and
                // Cache-Control means the superclass parser builds its result without the server's
                // caching rules.
                Map<String, String> headers = new HashMap<String, String>(response.headers);
                headers.remove("Expires");
                headers.remove("Cache-Control");
                return super.parseNetworkResponse(new NetworkResponse(response.statusCode, response.data, headers, response.notModified));
            }
        };
        // Gives 5000 ms and then 10000 ms for the retry.
        applyRetryPolicy(request, 5000);
        request.setTag(RequestType.CHECK_SOFT_UPDATE);
        requestQueue.add(request);
    }

    public void cancelCheckSoftUpdate() {
        // Also cancels a pending checkSoftUpdateRaw request, because both use the
        // CHECK_SOFT_UPDATE tag.
        requestQueue.cancelAll(RequestType.CHECK_SOFT_UPDATE);
        logger.error("cancelCheckSoftUpdate");
    }

    /**
     * callback must be non-null. The unparsed body is returned as data with code 0, and a blank
     * body or any error gives code -100.
     */
    void checkSoftUpdateRaw(final ApiCallback<String> callback) {
        StringApiRequest request = new StringApiRequest(Request.Method.GET, getUpdateUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!StringUtils.isBlank(response)) {
                            ApiResult<String> result = new ApiResult<String>(0, "");
                            result.setData(response);
                            callback.onSuccess(result);
                        } else {
                            ApiResult<Object> result = new ApiResult<Object>(-100, "");
                            callback.onFailure(result);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApiResult<Object> result = new ApiResult<Object>(-100,
                        error.getMessage());
                callback.onFailure(result);
            }
        });
        applyRetryPolicy(request, 5000);
        request.setTag(RequestType.CHECK_SOFT_UPDATE);
        requestQueue.add(request);
    }


    /**
     * Both update checks call this, and the URL rewriter still replaces the host when the server
     * property is set.
     */
    private String getUpdateUrl() {
        Log.d("SecurityToken", "getUtilVersionUrl: https://cdn.example/clientRes/token/st_android.json");
        return "https://cdn.example/clientRes/token/st_android.json";
    }
}

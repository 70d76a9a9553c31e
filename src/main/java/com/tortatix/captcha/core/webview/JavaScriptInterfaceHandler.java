/*
 * Receives messages from page JavaScript. postMessage parses a JSON string, picks a handler by its
 * "type" field, and invokes it by reflection with string arguments taken from the same JSON. The
 * handler table is built once in the constructor by scanning this class for HandleJsMethod and
 * HandleJsParams. Handlers parse their input on the calling thread. They then post their
 * IJsNativeInterface calls through a Handler tied to the thread that created this object.
 */
package com.tortatix.captcha.core.webview;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.tortatix.captcha.core.VerifyResult;
import com.tortatix.captcha.core.manager.ErrorManager;
import com.tortatix.captcha.utils.LogUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需要由WebView实例来处理其中定义的JavascriptInterface方法
 */
public class JavaScriptInterfaceHandler {

    /**
     * Keyed by the HandleJsMethod value. If two methods share a type, the one scanned later
     * replaces the earlier one.
     */
    private LinkedHashMap<String, JsMethod> methodMap = new LinkedHashMap<>();

    interface IJsNativeInterface {
        /**
         * @return 初始化加载验证码的信息
         */
        JsInitData onGetInitData();

        /**
         * 验证失败
         */
        void onTicketInvalid();

        /**
         * 验证成功
         */
        void onVerifyFinish(VerifyResult verifyResult);

        void nativeCallJs(String js);
    }

    private IJsNativeInterface iJsNativeInterface;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this class must be
     * created on a thread that has a Looper, or construction throws.
     */
    private Handler mHandler = new Handler();

    JavaScriptInterfaceHandler(IJsNativeInterface iJsNativeInterface) {
        this.iJsNativeInterface = iJsNativeInterface;
        initJsMethods();
    }

    /**初始化js方法*/
    void initJsMethods() {
        //本类声明的所有方法
        Method[] methods = JavaScriptInterfaceHandler.class.getDeclaredMethods();
        // getDeclaredMethods includes the private handlers, in no fixed order. Invoking them later
        // works because the reflective call is made from this same class.
        for (Method method : methods) {
            HandleJsMethod handleJsMethod = method.getAnnotation(HandleJsMethod.class);
            if (null == handleJsMethod) {
                continue;
            }
            String typeValue = handleJsMethod.value();
            JsMethod jsMethod = new JsMethod(method);
            // 根据参数个数，遍历缓存参数列表
            Annotation[][] annotationArray = method.getParameterAnnotations();
            // Names are appended in parameter order, so list position matches argument position.
            // Every handler parameter needs exactly one HandleJsParams; otherwise the argument
            // count no longer matches and invoke fails.
            for (Annotation[] annotations : annotationArray) {
                for (Annotation annotation : annotations) {
                    if (annotation.annotationType() == HandleJsParams.class) {
                        HandleJsParams jsParams = (HandleJsParams) annotation;
                        jsMethod.getParamsList().add(jsParams.value());
                    }
                }
            }
            methodMap.put(typeValue, jsMethod);
        }

        LogUtil.d("methodMap = " + methodMap);
    }

    @JavascriptInterface
    public void postMessage(String strJson) {
        LogUtil.d("JavascriptInterface ：" + strJson);
        try {
            JSONObject jsonObject = new JSONObject(strJson);

            // A message without a type yields "", which has no entry, so the message is logged and
            // ignored.
            String type = jsonObject.optString("type");
            if (!methodMap.containsKey(type)) {
                LogUtil.d("jsCallMethod  " + type + " not supported yet.");
                return;
            }
            JsMethod jsMethod = methodMap.get(type);

            if (null != jsMethod) {
                // 组装参数
                List<Object> paramsList = new ArrayList<>();
                List<String> paramsNameList = jsMethod.getParamsList();
                if (paramsNameList.size() > 0) {
                    for (String paramsName : paramsNameList) {
                        // 缺失的参数会得到字符串"null"
                        paramsList.add(String.valueOf(jsonObject.opt(paramsName)));
                    }
                }
                // The list goes to Method.invoke on this instance. A count mismatch, or an
                // exception thrown by the handler, reaches the catch below and is only printed.
                LogUtil.d("call  " + type + " params are : ");
                LogUtil.printCollections(paramsList);
                // 调用对应的方法
                jsMethod.method.invoke(this, paramsList.toArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Init data is fetched on the bridge thread. The posted task wraps it with code SUCCESS,
     * renders it as callback('json'), and sends it back through nativeCallJs. The locals are final
     * so the anonymous Runnable can capture them.
     */
    @HandleJsMethod("getInitData")
    private void onGetInitData(@HandleJsParams("callback") String callback) {
        LogUtil.d("call onGetInitData ：" + callback);
        final ResultCallback<JsResult<JsInitData>> resultCallback = new ResultCallback<>(callback);
        final JsInitData jsInitData = iJsNativeInterface.onGetInitData();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                JsResult<JsInitData> jsResult = new JsResult<>();
                jsResult.setCode(ErrorManager.SUCCESS);
                jsResult.setResult(jsInitData);
                resultCallback.setResult(jsResult);
                iJsNativeInterface.nativeCallJs(resultCallback.toCallbackString());
            }
        });
    }

    /**
     * The callback name is only logged; nothing is sent back to the page.
     */
    @HandleJsMethod("ticketInvalid")
    private void onTicketInvalid(@HandleJsParams("callback") String callback) {
        LogUtil.d("call onTicketInvalid ：" + callback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                iJsNativeInterface.onTicketInvalid();
            }
        });
    }

    /**
     * data must be a JSON object string. A missing appid, ticket or ecCode becomes "". Unparsable
     * data, including the "null" produced for an absent field, sets ERROR_PARAMS_ERROR and leaves
     * the other fields unset. The result is posted either way.
     */
    @HandleJsMethod("verifyFinish")
    private void onVerifyFinish(@HandleJsParams("data") String data) {
        LogUtil.d("call onVerifyFinish ：" + data);
        final VerifyResult verifyResult = new VerifyResult();
        try {
            JSONObject jsonObject = new JSONObject(data);
            verifyResult.setCode(ErrorManager.SUCCESS);
            verifyResult.setAppId(jsonObject.optString("appid"));
            verifyResult.setCapTicket(jsonObject.optString("ticket"));
            verifyResult.setEcCode(jsonObject.optString("ecCode"));
        } catch (JSONException e) {
            e.printStackTrace();
            verifyResult.setCode(ErrorManager.ERROR_PARAMS_ERROR);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                iJsNativeInterface.onVerifyFinish(verifyResult);
            }
        });
    }
}

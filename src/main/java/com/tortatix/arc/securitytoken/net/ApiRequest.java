/*
 * Builds a Volley POST whose form body is a copy of the given params. The UTF-8 reply text is
 * parsed into an ApiResult of the caller's type. The Gson used reads only @Expose fields, so
 * models must annotate every field they want filled. Each reply or error leads to one callback
 * call, or none when callback is null.
 */
package com.tortatix.arc.securitytoken.net;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * POST 表单参数，把答复解析为 ApiResult&lt;T&gt;：code >= 0 交给 onSuccess，小于 0 交给 onFailure；
 * 答复无法解析或超时为 -100，其他网络错误为 -112。callback 可以为 null。
 */
public class ApiRequest<T> extends StringApiRequest {
    private final Map<String, String> params;

    public interface ApiCallback<T> {
        void onSuccess(ApiResult<T> result);

        void onFailure(ApiResult<Object> result);
    }

    public ApiRequest(String url, Map<String, String> params, final ApiCallback<T> callback,
                      final TypeToken<ApiResult<T>> typeToken) {
        super(Method.POST, url, new Response.Listener<String>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(String rs) {
                if (callback == null) {
                    return;
                }
                ApiResult<T> result = null;
                try {
                    // A new Gson per reply. typeToken carries the full generic type, which erasure
                    // removes from T.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    result = gson.fromJson(rs, typeToken.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Gson returns null for an empty reply, and a caught parse exception also leaves
                // result null, so both map to -100.
                if (result == null) {
                    callback.onFailure(new ApiResult<Object>(-100, "请求失败，请重试！"));
                } else if (result.getCode() >= 0) {
                    callback.onSuccess(result);
                } else {
                    // The double cast through the wildcard passes on the server's own result
                    // object, data included, as an ApiResult<Object>.
                    callback.onFailure((ApiResult<Object>) (ApiResult<?>) result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback == null) {
                    return;
                }
                if (error instanceof TimeoutError) {
                    callback.onFailure(new ApiResult<Object>(-100, "请求失败，请重试！"));
                } else {
                    // CODE_TRANSPORT_ERROR is -112. The message comes from Volley and may be null.
                    callback.onFailure(new ApiResult<Object>(ApiResult.CODE_TRANSPORT_ERROR, error.getMessage()));
                }
            }
        });
        // Copies params so later caller changes do not reach the request, and null values are sent
        // as empty strings. params itself must not be null.
        this.params = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            this.params.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley calls this to build the form-encoded POST body.
        return params;
    }
}

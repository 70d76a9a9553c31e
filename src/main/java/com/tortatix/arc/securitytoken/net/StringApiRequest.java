/*
 * Volley string request that always decodes the reply body as UTF-8, whatever charset the headers
 * name.
 */
package com.tortatix.arc.securitytoken.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;

/**
 * 以 UTF-8 解码答复的 StringRequest（Volley 在答复未注明字符集时按 ISO-8859-1 解码）
 */
public class StringApiRequest extends StringRequest {

    public StringApiRequest(int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = new String(response.data, Charset.forName("UTF-8"));
        // Cache headers are still parsed, so Volley caching works as it does for a plain
        // StringRequest.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}

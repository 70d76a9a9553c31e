package com.tortatix.arc.securitytoken.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.google.gson.reflect.TypeToken;
import com.tortatix.arc.securitytoken.TestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequestTest {

    /** An ApiRequest whose answer body is handed in as the network would: raw bytes, no charset. */
    static class Request extends ApiRequest<String> {
        Request(Map<String, String> params, ApiCallback<String> callback) {
            super("http://127.0.0.1:1/api", params, callback, new TypeToken<ApiResult<String>>() {
            });
        }

        void answer(String body) {
            NetworkResponse response = new NetworkResponse(body.getBytes(StandardCharsets.UTF_8));
            deliverResponse(parseNetworkResponse(response).result);
        }
    }

    private static Result<String> answer(String body) {
        Result<String> result = new Result<>();
        new Request(new HashMap<String, String>(), result).answer(body);
        return result;
    }

    private static Result<String> error(com.android.volley.VolleyError error) {
        Result<String> result = new Result<>();
        new Request(new HashMap<String, String>(), result).deliverError(error);
        return result;
    }

    @Test
    public void codesFromZeroUpGoToSuccessNegativeToFailureWithTheServersMessage() {
        Result<String> ok = answer("{\"code\":1,\"msg\":\"\",\"data\":\"票据\"}");
        assertEquals(1, ok.success.getCode());
        assertEquals("票据", ok.success.getData());
        assertNull(ok.failure);

        Result<String> refused = answer("{\"code\":-202,\"msg\":\"账号未绑定此令牌\",\"data\":null}");
        assertNull(refused.success);
        assertEquals(-202, refused.failure.getCode());
        assertEquals("账号未绑定此令牌", refused.failure.getMessage());
        assertFalse(refused.failure.isNetworkError());
    }

    @Test
    public void unparsableOrEmptyBodyAndTimeoutGiveMinus100() {
        for (Result<String> r : new Result[]{answer("<html>502</html>"), answer(""), error(new TimeoutError())}) {
            assertNull(r.success);
            assertEquals(-100, r.failure.getCode());
            assertEquals("请求失败，请重试！", r.failure.getMessage());
            assertFalse(r.failure.isNetworkError());
        }
    }

    @Test
    public void transportErrorGivesMinus112AsTheClientsOwnFailure() {
        Result<String> r = error(new NoConnectionError(new IOException("Connection refused")));
        assertEquals(-112, r.failure.getCode());
        assertTrue(r.failure.getMessage().contains("Connection refused"));
        assertTrue(r.failure.isNetworkError());
        assertTrue(new ApiResult<Object>(-111, "").isNetworkError());
    }

    @Test
    public void nullCallbackIsAllowed() {
        Request request = new Request(new HashMap<String, String>(), null);
        request.answer("{\"code\":0}");
        request.answer("{\"code\":-1}");
        request.answer("garbage");
        request.deliverError(new TimeoutError());
        request.deliverError(new NoConnectionError());
    }

    @Test
    public void nullParameterValuesArePostedEmpty() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("capTicket", null);
        params.put("username", "alice");
        String body = new String(new Request(params, new Result<>()).getBody(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("capTicket=&") || body.endsWith("capTicket="));
        assertTrue(body, body.contains("username=alice"));
    }
}

/*
 * Carries a status code and an optional result and serialises both for a page callback. The
 * setters may run in any order before toJson, and code is 0 until set.
 */
package com.tortatix.captcha.core.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer handed to a page callback: {"code": ..., "result": {...}}.
 */
public class JsResult<T extends IJsonFormat> implements IJsonFormat {

    private int code;
    private T result;

    public void setCode(int code) {
        this.code = code;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            // A missing result is written as JSON null rather than left out, so the page always
            // finds a result key.
            jsonObject.put("result", result == null ? JSONObject.NULL : result.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}

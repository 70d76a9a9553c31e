/*
 * Pairs a JavaScript function name with a result and renders both as a call script for
 * nativeCallJs.
 */
package com.tortatix.captcha.core.webview;

class ResultCallback<T extends JsResult<? extends IJsonFormat>> {

    private String callback;
    private T result;

    ResultCallback(String callback) {
        this.callback = callback;
    }

    public void setResult(T result) {
        this.result = result;
    }

    /**
     * @return callback('json')形式的javascript代码
     */
    String toCallbackString() {
        // setResult must be called first. With callback "cb", the output is cb('<result JSON>').
        return String.format(callback + "('%s')", result.toJson());
    }
}

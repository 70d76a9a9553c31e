/*
 * Pairs a reflected handler method with an ordered list of parameter names, so a page message can
 * be mapped onto the method's arguments. The list starts empty and is filled through
 * getParamsList, which returns the live list.
 */
package com.tortatix.captcha.core.webview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A @HandleJsMethod method and the names of its @HandleJsParams parameters, in order.
 */
class JsMethod {

    final Method method;
    private final List<String> paramsList = new ArrayList<>();

    JsMethod(Method method) {
        this.method = method;
        // The handlers are private.
        method.setAccessible(true);
    }

    List<String> getParamsList() {
        return paramsList;
    }

    @Override
    public String toString() {
        // For example a method onInit with the single name callback prints as onInit[callback].
        return method.getName() + paramsList;
    }
}

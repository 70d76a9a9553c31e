/*
 * Package-level contract for objects that turn themselves into a JSONObject.
 */
package com.tortatix.captcha.core.webview;

import org.json.JSONObject;

interface IJsonFormat {

    JSONObject toJson();
}

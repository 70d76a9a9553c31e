/*
 * Holds an app id and a ticket and writes them as a JSON object with the keys appid and ticket.
 */
package com.tortatix.captcha.core.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the page asks for through getInitData: the app id and the ticket to load.
 */
public class JsInitData implements IJsonFormat {

    private final String appId;
    private final String ticket;

    public JsInitData(String appId, String ticket) {
        this.appId = appId;
        this.ticket = ticket;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // A null appId or ticket leaves its key out of the object, since put with a null value
        // removes the mapping.
        try {
            // The same key names the page sends back in verifyFinish.
            jsonObject.put("appid", appId);
            jsonObject.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}

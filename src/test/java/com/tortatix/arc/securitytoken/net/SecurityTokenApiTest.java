/*
 * Checks SecurityTokenApi.urlRewriter. For a null or empty server address it returns no rewriter;
 * otherwise every URL keeps its path and query and takes the server's scheme, host and port.
 */
package com.tortatix.arc.securitytoken.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.toolbox.HurlStack;

import org.junit.Test;

public class SecurityTokenApiTest {

    @Test
    public void theServerPropertyReplacesSchemeAndHostOnlyWhenSet() {
        assertNull(SecurityTokenApi.urlRewriter(null));
        assertNull(SecurityTokenApi.urlRewriter(""));

        HurlStack.UrlRewriter rewriter = SecurityTokenApi.urlRewriter("http://127.0.0.1:8123/");
        assertEquals("http://127.0.0.1:8123/api/mobiletoken.do?method=bind",
                rewriter.rewriteUrl("https://account.example/api/mobiletoken.do?method=bind"));
        assertEquals("http://127.0.0.1:8123/phonekey/phone_key_background.json",
                rewriter.rewriteUrl("http://static.example/phonekey/phone_key_background.json"));
        // A URL already on the server comes back unchanged.
        assertEquals("http://127.0.0.1:8123/files/update.apk",
                rewriter.rewriteUrl("http://127.0.0.1:8123/files/update.apk"));
    }
}

/*
 * Eager singleton whose init passes the Application to TokenManager.getInstance, so the token
 * engine is first obtained with the application context. The returned instance is not kept here.
 */
package com.tortatix.arc.securitytoken.util;

import android.app.Application;

import com.tortatix.arc.securitytoken.core.TokenManager;

/**
 * 应用启动时的安全模块初始化：令牌引擎绑定到Application的Context
 */
public class SecurityInitializer {
    private static final SecurityInitializer instance = new SecurityInitializer();

    private SecurityInitializer() {
    }

    public static SecurityInitializer getInstance() {
        return instance;
    }

    public void init(Application application) {
        TokenManager.getInstance(application);
    }
}

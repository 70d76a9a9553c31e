package com.tortatix.arc.securitytoken.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.server.StandInServer;

/** One stand-in server for these tests; the app reaches it through the securitytoken.server property. */
final class StandIn {
    private static StandInServer server;

    /**
     * Starts the server once; the singletons that outlive a test (SecurityTokenApi, which reads the
     * property when built, and ORMLite's shared helper) are built afresh for this test's application.
     */
    static synchronized String start() throws Exception {
        OpenHelperManager.setHelper(null);
        if (server == null) {
            server = new StandInServer().start(0);
        }
        System.setProperty("securitytoken.server", server.url());
        Field instance = SecurityTokenApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server.url();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}

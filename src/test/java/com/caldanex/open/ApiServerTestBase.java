/*
 * Gives each test a fresh API server and a configured library: before each test it starts the
 * server from the catalogue file, asking for port 0 and reading back the port it got, routes the
 * library's traffic to it, grants phone-state permission with a known IMSI and number, and
 * initialises Caldanex. After each test it stops the server.
 */
package com.caldanex.open;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import apiserver.ApiServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the API server replacement for each test and points the library at it as its proxy. */
public abstract class ApiServerTestBase {
    protected static final String IMSI = "460001234567890";
    protected Application app;
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0, Paths.get("stubs/api/catalogue.tsv"));
        pointProxyAt(server.port());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setLine1Number("13800000000");
        Caldanex.init(app, "test-token", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void pointProxyAt(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}

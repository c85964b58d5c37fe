/*
 * Robolectric tests that start the activity and take the Update plugin from its webview's plugin
 * manager. They call the plugin's execute method with a callback that stores each plugin result in
 * order. A local HTTP server serves fixed bytes at /moa.apk, so the download goes over a real
 * socket. The download ends asynchronously, so the helpers poll the main looper until an activity
 * is started or the dialog closes. Every test gets a fresh server, activity and callback from
 * start, and stop shuts the server down.
 */
package cn.com.meldanix.moa;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.com.meldanix.update.Update;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final byte[] APK = "apk bytes".getBytes();

    private final List<PluginResult> results = new ArrayList<>();
    private MainActivity activity;
    private Update update;
    private CallbackContext callback;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // Clears FileProvider's static cache so this test's activity builds its own path mappings
        // instead of reusing ones cached with an earlier test's context.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Port 0 lets the system pick a free port; urlArgs reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/moa.apk", exchange -> {
            // Sends the exact body length so the client reads all of APK and no more.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        // setup() runs create, start and resume, so onCreate loads Cordova and its plugins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is an inherited field of CordovaActivity, so it is read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        update = (Update) appView.getPluginManager().getPlugin("Update");
        callback = new CallbackContext("Update0", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Results are kept in arrival order, which the tests index with results.get(0) and
                // results.get(1).
                results.add(result);
            }
        };
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void startsWithTheUpdatePlugin() {
        assertNotNull(update);
    }

    @Test
    public void downloadsTheApkAndHandsItToTheInstaller() throws Exception {
        // Granting both permissions up front lets the plugin download at once without asking.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Cordova calls execute on the bridge thread
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> update.execute("update", urlArgs("/moa.apk"), callback)).get());
        Intent installer = awaitInstaller();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The authority must match the plugin's provider, or the resolver below could not open the
        // URI.
        assertEquals("cn.com.meldanix.update.GenericFileProvider", installer.getData().getAuthority());
        try (InputStream apk = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(APK, IOUtils.toByteArray(apk));
        }
        assertTrue(activity.isFinishing());
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void asksForStorageAndDownloadsOnlyOnceGranted() throws Exception {
        // Without storage permission, execute still returns true but asks for the permission
        // first.
        assertTrue(update.execute("update", urlArgs("/moa.apk"), callback));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // One denied result out of two is enough to answer PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", results.get(0).getStrMessage());

        // A second call asks again, and granting both permissions starts the download.
        update.execute("update", urlArgs("/moa.apk"), callback);
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, awaitInstaller().getAction());
    }

    @Test
    public void answersErrorsAndClosesTheDialogWhenTheDownloadFails() throws Exception {
        // An empty argument array makes execute return false and report a message.
        assertFalse(update.execute("update", new JSONArray(), callback));
        assertEquals("参数格式不正确。", results.get(0).getStrMessage());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // An object without a url key is reported as "error".
        update.execute("update", new JSONArray().put(new JSONObject()), callback);
        assertEquals("error", results.get(1).getStrMessage());

        // No server context matches this path, so the download fails.
        update.execute("update", urlArgs("/none.apk"), callback);
        // Polls for up to 500 × 10 ms, about five seconds, idling the main looper so a posted
        // dismiss can run.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private JSONArray urlArgs(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return new JSONArray().put(new JSONObject().put("url", url));
    }

    /**
     * Idles the looper before each check so a posted startActivity runs. It tries 500 times at 10
     * ms apart and fails with an AssertionError if nothing starts.
     */
    private Intent awaitInstaller() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the installer was not started");
    }
}

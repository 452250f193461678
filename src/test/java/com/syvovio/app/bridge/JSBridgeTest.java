/*
 * Robolectric tests for JSBridge, the object the main WebView exposes as AndroidBridge, over a
 * logged-in session and the backend from startBackend. Tests call bridge methods the way page
 * script would. They check either the JSON string a call returns at once or the later answer the
 * bridge evaluates as window.JSBridge.receiveNativeCallback. callbackResult waits for that script
 * and parses its result argument, hmac recomputes the expected signature, and png builds an image
 * that a local HttpServer serves or a temp file holds. Started activities, permission requests and
 * share intents are read through Robolectric's activity shadow.
 */
package com.syvovio.app.bridge;

import static com.syvovio.app.AppTestSupport.startBackend;
import static com.syvovio.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.syvovio.app.AppTestSupport;
import com.syvovio.app.MainActivity;
import com.syvovio.app.PointsPaywallActivity;
import com.syvovio.app.SubscribePaywallActivity;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.syvovio.app.webview.CustomerServiceWebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {

    private MainActivity activity;
    private WebView webView;
    private JSBridge bridge;

    @Before
    public void setUp() throws Exception {
        startBackend(1);
        AppTestSupport.login();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = MainActivity.getWebViewInstance();
        // Takes the bridge from the WebView's registered interfaces, so tests use the same
        // instance the page would reach.
        bridge = (JSBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    /**
     * The next script that the bridge evaluates for this callback id,
     * window.JSBridge.receiveNativeCallback('id', result, null), whichever quotes it uses.
     */
    private JSONObject callbackResult(String callbackId) throws Exception {
        String call = "window.JSBridge.receiveNativeCallback(";
        // Accepts the callback id in single or double quotes.
        waitUntil(() -> {
            String js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
            return js.startsWith(call + "'" + callbackId + "', ") || js.startsWith(call + "\"" + callbackId + "\", ");
        });
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Evaluates a harmless comment so the last script changes. A later wait on the same id,
        // such as payment_cb_0 used twice, then waits for a new answer instead of rereading this
        // one.
        webView.evaluateJavascript("/* read by the test */", null);
        // Skips the prefix, the id and four more characters (two quotes, a comma and a space) and
        // ends before the final ", null)". For id cb2, the JSON starts right after
        // receiveNativeCallback('cb2', and runs up to that suffix.
        return new JSONObject(js.substring(call.length() + callbackId.length() + 4, js.lastIndexOf(", null)")));
    }

    /**
     * Lowercase hex HMAC-SHA256 of data keyed with key. %02x keeps the leading zero, so byte 0x05
     * becomes "05" and every byte gives two digits.
     */
    private static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 300 by 200 RGB image encoded as PNG, so the bridge has a real image to decode.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void loginDataAndWapSignatureFollowTheStoredLogin() throws Exception {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // The login data mirrors the stored token and user id.
        JSONObject login = new JSONObject(bridge.getLoginData());
        assertEquals(prefs.getUserToken(), login.getString("token"));
        assertEquals(prefs.getUserId(), login.getInt("userId"));
        assertEquals(1, login.getInt("telnumType"));
        assertTrue(login.getLong("timestamp") > 0);

        JSONObject wap = new JSONObject(bridge.generateWapSignature());
        // The signature is the HMAC of the user id keyed with the token, with a 32-digit hex
        // nonce.
        assertEquals(hmac(prefs.getUserToken(), String.valueOf(prefs.getUserId())), wap.getString("sig"));
        assertEquals(prefs.getUserToken(), wap.getString("token"));
        assertTrue(wap.getString("nonce").matches("[0-9a-f]{32}"));
        assertTrue(wap.getLong("ts") > 0);

        // After clearing, the token is empty and the id is 0, and both calls return null because
        // there is no login.
        bridge.clearLoginData();
        assertTrue(prefs.getUserToken().isEmpty());
        assertEquals(0, prefs.getUserId());
        assertNull(bridge.getLoginData());
        assertNull(bridge.generateWapSignature());
    }

    @Test
    public void requestPaymentCreatesTheOrderPaysAndReportsTheOutcome() throws Exception {
        // The immediate return only acknowledges the request. The outcome arrives later through
        // callback payment_cb_0, after the order has reached BackendStub.
        assertEquals("{\"success\":true,\"message\":\"支付处理中...\"}",
                bridge.requestPayment("{\"paymentMethod\":0,\"goodsId\":101,\"type\":0}"));
        JSONObject paid = callbackResult("payment_cb_0");
        assertFalse(paid.getBoolean("success"));
        assertEquals("请先安装微信客户端", paid.getString("message"));
        assertEquals(101, backend.BackendStub.lastOrder().getInt("goodsId"));

        // Goods 999 yields a 商品不存在 failure on the same callback id.
        bridge.requestPayment("{\"paymentMethod\":1,\"goodsId\":999}");
        assertEquals("商品不存在", callbackResult("payment_cb_0").getString("message"));
    }

    @Test
    public void saveImageWithWatermarkDownloadsDrawsAndSaves() throws Exception {
        // An empty imageUrl is refused at once in the returned JSON.
        assertFalse(new JSONObject(bridge.saveImageWithWatermark("{\"imageUrl\":\"\"}", "cb1")).getBoolean("success"));

        byte[] image = png();
        // Holds the /held.png request until released. Every path except /look.png answers 404 with
        // no body, since a length of -1 tells HttpServer there is none.
        Semaphore held = new Semaphore(0);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/held.png")) {
                held.acquireUninterruptibly();
            }
            boolean found = exchange.getRequestURI().getPath().equals("/look.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            if (found) {
                exchange.getResponseBody().write(image);
            }
            exchange.close();
        });
        images.start();
        try {
            String base = "http://127.0.0.1:" + images.getAddress().getPort();
            assertTrue(new JSONObject(bridge.saveImageWithWatermark(
                    "{\"imageUrl\":\"" + base + "/look.png\",\"watermarkText\":\"AI\"}", "cb2")).getBoolean("success"));
            JSONObject saved = callbackResult("cb2");
            assertTrue(saved.getBoolean("success"));
            // The saved image is reported with a media content URI.
            assertTrue(saved.getString("path"), saved.getString("path").startsWith("content://media/"));

            bridge.saveImageWithWatermark("{\"imageUrl\":\"" + base + "/missing.png\"}", "cb3");
            assertEquals("图片下载失败: HTTP 404", callbackResult("cb3").getString("message"));

            // through callMethod the page is answered once, with the outcome
            bridge.callMethod("saveImageWithWatermark", "{\"imageUrl\":\"" + base + "/held.png\"}", "cb4");
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("cb4"));
            held.release();
            assertEquals("图片下载失败: HTTP 404", callbackResult("cb4").getString("message"));

            // a gallery that takes no new image is a failure, not a save with an empty path
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
                @Override
                public boolean onCreate() {
                    return true;
                }

                @Override
                public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                    return null;
                }

                @Override
                public String getType(Uri uri) {
                    return null;
                }

                @Override
                public Uri insert(Uri uri, ContentValues values) {
                    return null;
                }

                @Override
                public int delete(Uri uri, String selection, String[] args) {
                    return 0;
                }

                @Override
                public int update(Uri uri, ContentValues values, String selection, String[] args) {
                    return 0;
                }
            });
            bridge.saveImageWithWatermark("{\"imageUrl\":\"" + base + "/look.png\"}", "cb5");
            assertFalse(callbackResult("cb5").getBoolean("success"));
        } finally {
            // Releases again in case an assert failed while the handler was still held, so the
            // server can stop.
            held.release();
            images.stop(0);
        }
    }

    @Test
    public void locationAsksForPermissionOrAnswersTheLastKnownPlace() throws Exception {
        // Without location permission, getLocation answers permissionRequested, and the activity
        // asks for two permissions once the main looper has run.
        JSONObject asked = new JSONObject(bridge.getLocation());
        assertTrue(asked.getBoolean("permissionRequested"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 2);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // fetchLocationInternal answers from the last known GPS fix even before permission is
        // granted, so the permission check sits in getLocation.
        JSONObject internal = new JSONObject(bridge.fetchLocationInternal());
        assertEquals(31.23, internal.getDouble("latitude"), 1e-9);

        // Once fine location is granted, getLocation answers at once with success and the
        // coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject located = new JSONObject(bridge.getLocation());
        assertTrue(located.getBoolean("success"));
        assertEquals(121.47, located.getDouble("longitude"), 1e-9);
    }

    @Test
    public void pagesOpenWithTheirParametersAndExitRemovesTheTask() {
        ShadowActivity shadow = shadowOf(activity);
        // Empty pageType and feedbackUrl are left out of the intent, while token and userId are
        // passed on as given.
        bridge.openCustomerService("{\"pageType\":\"\",\"token\":\"tk\",\"userId\":\"5\",\"feedbackUrl\":\"\"}");
        Intent service = shadow.getNextStartedActivity();
        assertEquals(CustomerServiceWebViewActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("tk", service.getStringExtra("token"));
        assertEquals("5", service.getStringExtra("userId"));
        assertFalse(service.hasExtra("pageType") || service.hasExtra("feedbackUrl"));

        // "getpoint" opens the points paywall. Other types open the subscribe paywall, which
        // receives the type as paywallType.
        bridge.openPaywall("{\"paywallType\":\"getpoint\"}");
        assertEquals(PointsPaywallActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        bridge.openPaywall("{\"paywallType\":\"tryon\"}");
        Intent subscribe = shadow.getNextStartedActivity();
        assertEquals(SubscribePaywallActivity.class.getName(), subscribe.getComponent().getClassName());
        assertEquals("tryon", subscribe.getStringExtra("paywallType"));

        // exitApp finishes the main activity.
        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callMethodDispatchesByNameAndAnswersTheCallbackId() throws Exception {
        // Through callMethod, each result comes back on the given callback id. openPaywall without
        // a type sends "me".
        bridge.callMethod("openPaywall", "{}", "c1");
        assertTrue(callbackResult("c1").getBoolean("success"));
        assertEquals("me", shadowOf(activity).getNextStartedActivity().getStringExtra("paywallType"));

        bridge.callMethod("getLocation", "{}", "c2");
        assertTrue(callbackResult("c2").getBoolean("permissionRequested"));

        bridge.callMethod("share", "{\"title\":\"分享搭配\",\"text\":\"看看\"}", "c3");
        assertTrue(callbackResult("c3").getBoolean("success"));

        bridge.callMethod("getPicture", "{\"sourceType\":\"gallery\"}", "c4");
        assertTrue(callbackResult("c4").getBoolean("success"));

        // An unknown method name is answered with a failure that names it.
        bridge.callMethod("fly", "{}", "c5");
        JSONObject unknown = callbackResult("c5");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("Unknown method: fly", unknown.getString("message"));
    }

    @Test
    public void shareOpensTheSystemShareSheet() throws Exception {
        JSONObject shared = new JSONObject(bridge.share(
                "{\"title\":\"分享搭配\",\"text\":\"今天的穿搭\",\"imageUrl\":\"https://img.example/1.jpg\"}"));
        assertTrue(shared.getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share opens a chooser titled with the title. The wrapped send intent carries the text
        // and the image URL joined by a newline.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享搭配", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("今天的穿搭\nhttps://img.example/1.jpg", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void getPictureOpensGalleryOrCameraAndReportsTheJpeg() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The call only acknowledges the request. The gallery pick is posted to the main looper,
        // so it has to be idled before the started intent can be read.
        JSONObject ack = new JSONObject(bridge.getPicture("{\"sourceType\":\"gallery\",\"quality\":60}"));
        assertTrue(ack.getBoolean("success"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        File picked = File.createTempFile("picked", ".png");
        picked.deleteOnExit();
        Files.write(picked.toPath(), png());
        // A picked PNG is reported back as base64 JPEG on picture_cb_0.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject picture = callbackResult("picture_cb_0");
        assertTrue(picture.getBoolean("success"));
        assertEquals("jpeg", picture.getString("format"));
        assertFalse(picture.getString("base64").isEmpty());

        bridge.getPicture("{\"sourceType\":\"camera\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        // A cancelled camera capture answers 未选择图片 on the same picture_cb_0 id.
        shadow.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未选择图片", callbackResult("picture_cb_0").getString("message"));
    }
}

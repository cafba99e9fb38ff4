/*
 * Tests MainActivity under Robolectric: window setup, serving the page from assets, back handling,
 * and the JSON bridge. Before each test, start() builds a fully set-up activity and keeps its
 * WebView and shadow. Bridge calls go through post and send: post builds {id, method, args}, send
 * hands it to postMessage, runs due main-looper tasks and returns the last evaluated script. reply
 * checks that the script calls the page's resolver and parses its two arguments. value also checks
 * that the id matches and that ok is true, then returns the value object.
 */
package com.branolin.zhancheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page is loaded from this asset host, not from a file URL.
     */
    private static final String START_URL = "https://appassets.androidplatform.net/assets/www/index.html";
    /**
     * Every reply script starts with this guard, so a page without the resolver ignores the reply.
     */
    private static final String RESOLVE = "window.__ZhanchengBridgeResolve && window.__ZhanchengBridgeResolve(";
    /**
     * The test compares the decor view's flags to this exact set, so any extra or missing flag
     * fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private ActivityController<MainActivity> controller;
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = Launch.webView(controller.get());
        shadow = shadowOf(webView);
    }

    @Test
    public void startShowsThePageFullScreen() {
        assertEquals(START_URL, shadow.getLastLoadedUrl());
        Window window = controller.get().getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(shadowOf(window).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(IMMERSIVE, window.getDecorView().getSystemUiVisibility());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertTrue(shadow.getJavascriptInterface("AndroidBridge") instanceof MainActivity.NativeBridge);
    }

    @Test
    public void servesThePageFromAssetsOnly() throws Exception {
        WebResourceResponse page = Launch.serve(webView, START_URL);
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")), page.getData().readAllBytes());
        // Same path on another host gets null, so only the asset host is served.
        assertNull(Launch.serve(webView, "https://example.com/assets/www/index.html"));
    }

    @Test
    public void resumeSetsImmersiveModeAgain() {
        View decor = controller.get().getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        // The resume path must apply the flags again after something clears them.
        controller.pause().resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        // With history, back must call goBack once and not finish; without history, it finishes.
        shadow.setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        shadow.setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void accountIdIsMadeOnceAndKept() throws Exception {
        JSONObject session = value("1", post("1", "loginTapTap"));
        String id = session.getString("accountId");
        // The id must be "android_" followed by 32 lowercase hex digits and equal openId.
        assertTrue(id, id.matches("android_[0-9a-f]{32}") && id.equals(session.getString("openId")));
        assertEquals("taptap", session.getString("provider"));
        assertTrue(session.getJSONObject("compliance").getBoolean("canPlay"));
        // A new activity must return the same id, so the id outlives the instance in shared
        // preferences.
        start();
        assertEquals(id, value("2", post("2", "getAccountSession")).getString("accountId"));
        // An empty stored id must count as none, so the next login makes a new, different id;
        // commit writes it before the call.
        controller.get().getSharedPreferences("gejing_native", Context.MODE_PRIVATE).edit().putString("account_id", "").commit();
        String replaced = value("3", post("3", "loginTapTap")).getString("accountId");
        assertTrue(replaced, replaced.matches("android_[0-9a-f]{32}") && !replaced.equals(id));
    }

    @Test
    public void checkComplianceRepliesTheVerdict() throws Exception {
        JSONObject compliance = value("4", post("4", "checkCompliance"));
        assertTrue(compliance.getBoolean("canPlay"));
        assertEquals("verified", compliance.getString("realNameStatus"));
    }

    @Test
    public void rewardedAdRepliesAfter900Ms() throws Exception {
        // Null here shows the reply is delayed: nothing has been evaluated yet.
        assertNull(post("5", "showRewardedAd", "level_end"));
        // 899 ms must not be enough, and one more millisecond reaches exactly 900.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(899));
        assertNull(shadow.getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        JSONObject ad = value("5", shadow.getLastEvaluatedJavascript());
        assertTrue(ad.getBoolean("rewarded") && ad.getString("reason").endsWith(": level_end"));
        // Without args the reason ends with ": " and nothing after it.
        post("6", "showRewardedAd");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(value("6", shadow.getLastEvaluatedJavascript()).getString("reason").endsWith(": "));
    }

    @Test
    public void badRequestsGetAnErrorOrNoReply() throws Exception {
        // A request missing id, or missing method, gets no reply at all.
        assertNull(send("{\"method\":\"loginTapTap\"}"));
        assertNull(send("{\"id\":\"8\"}"));
        assertEquals("[\"7\",{\"ok\":false,\"error\":\"未知原生服务: pay\"}]", reply(post("7", "pay")).toString());
        // Text that isn't JSON is answered with id "0", since no id can be read from it.
        assertEquals("[\"0\",{\"ok\":false,\"error\":\"原生请求格式错误\"}]", reply(send("{not json")).toString());
    }

    private String post(String id, String method, String... args) throws Exception {
        JSONObject request = new JSONObject().put("id", id).put("method", method);
        // The args key is only added when arguments are given, so the no-args case sends no key.
        return send(args.length > 0 ? request.put("args", new JSONArray(args)).toString() : request.toString());
    }

    /** Hands a request to the bridge as the page does, and returns the script evaluated in reply. */
    private String send(String request) {
        ((MainActivity.NativeBridge) shadow.getJavascriptInterface("AndroidBridge")).postMessage(request);
        // idle runs only tasks that are already due, so delayed replies need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.getLastEvaluatedJavascript();
    }

    /** The id and the response that a reply script hands to the page's resolver. */
    private static JSONArray reply(String script) throws Exception {
        assertTrue(script, script.startsWith(RESOLVE) && script.endsWith(");"));
        // Removes the prefix and the trailing ");", then wraps the rest in brackets: for example,
        // RESOLVE + "\"7\",{...});" becomes ["7",{...}].
        return new JSONArray("[" + script.substring(RESOLVE.length(), script.length() - 2) + "]");
    }

    private static JSONObject value(String id, String script) throws Exception {
        JSONArray reply = reply(script);
        assertEquals(id, reply.getString(0));
        assertTrue(reply.getJSONObject(1).getBoolean("ok"));
        return reply.getJSONObject(1).getJSONObject("value");
    }
}

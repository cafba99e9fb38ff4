/*
 * Hosts a full-screen WebView that serves a bundled web page from the app's assets through
 * WebViewAssetLoader and gives its JavaScript a JSON request/reply bridge. Page script calls
 * AndroidBridge.postMessage with an id, a method and args. NativeBridge dispatches on the method
 * and builds a JSON result. resolve then posts that result to the main thread as a call to
 * window.__ZhanchengBridgeResolve(id, response). Replies are either {ok:true,value} or
 * {ok:false,error} and are matched to requests only by id. The account id is generated once and
 * kept in SharedPreferences, so later session replies reuse it.
 */
package com.branolin.zhancheng;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The appassets.androidplatform.net host is WebViewAssetLoader's default domain, so this URL
     * is answered from assets/www/index.html inside the APK, not from the network.
     */
    private static final String START_URL = "https://appassets.androidplatform.net/assets/www/index.html";
    private static final String PREFS = "gejing_native";
    private static final String ACCOUNT_ID = "account_id";

    /**
     * Bound to the main looper because JavascriptInterface methods run on a WebView background
     * thread, while evaluateJavascript must run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebViewAssetLoader assetLoader;
    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavaScriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        webView = new WebView(this);
        setContentView(webView);
        enableImmersiveMode();

        assetLoader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are off, so local pages arrive only through the asset loader over
        // https.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null return for URLs outside /assets/ lets the WebView load them normally.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new NativeBridge(this), "AndroidBridge");

        webView.loadUrl(START_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive flags can be cleared while the activity is in the background, so they are
        // reapplied on every resume.
        enableImmersiveMode();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; only on the first page does it fall through to the
        // default, which finishes the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    private void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * The id is quoted as a JS string literal, and response.toString() is JSON, which is valid JS.
     * The existence check avoids a script error if the page has not defined the resolver. For
     * example, id "7" with {"ok":true,"value":{}} yields window.__ZhanchengBridgeResolve &&
     * window.__ZhanchengBridgeResolve("7",{"ok":true,"value":{}});
     */
    private void resolve(final String id, final JSONObject response) {
        handler.post(() -> {
            if (webView == null) {
                return;
            }
            String script = "window.__ZhanchengBridgeResolve && window.__ZhanchengBridgeResolve("
                + JSONObject.quote(id)
                + ","
                + response.toString()
                + ");";
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * If the envelope cannot be built, an error is still sent under the same id, so the page gets
     * some reply.
     */
    private void resolveValue(String id, JSONObject value) {
        try {
            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("value", value);
            resolve(id, response);
        } catch (JSONException error) {
            resolveError(id, "原生返回组装失败");
        }
    }

    /**
     * If even this envelope fails to build, nothing is sent and that id gets no reply.
     */
    private void resolveError(String id, String message) {
        try {
            JSONObject response = new JSONObject();
            response.put("ok", false);
            response.put("error", message);
            resolve(id, response);
        } catch (JSONException ignored) {
        }
    }

    /**
     * A non-static inner class, so it can reach the activity's resolve helpers and share its
     * handler.
     */
    public class NativeBridge {
        private final Context context;

        NativeBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void postMessage(String rawMessage) {
            try {
                JSONObject request = new JSONObject(rawMessage);
                String id = request.optString("id", "");
                String method = request.optString("method", "");
                // args is optional and is null when absent or not an array.
                JSONArray args = request.optJSONArray("args");
                if (id.isEmpty() || method.isEmpty()) {
                    return;
                }

                switch (method) {
                    case "loginTapTap":
                    // Both methods return the same kind of freshly built session.
                    case "getAccountSession":
                        resolveValue(id, mockTapTapSession());
                        break;
                    case "checkCompliance":
                        resolveValue(id, compliance());
                        break;
                    case "showRewardedAd":
                        // Only the first argument is used, as the placement. Missing args or an
                        // empty array give "".
                        showRewardedAd(id, args != null && args.length() > 0 ? args.optString(0, "") : "");
                        break;
                    default:
                        resolveError(id, "未知原生服务: " + method);
                        break;
                }
            } catch (JSONException error) {
                // Unparseable input has no readable id, so the error goes out under the fixed id
                // "0".
                resolveError("0", "原生请求格式错误");
            }
        }

        /**
         * accountId and openId hold the same persisted id. createdAt and lastLoginAt are both the
         * current time, so createdAt changes on every call.
         */
        private JSONObject mockTapTapSession() throws JSONException {
            long now = System.currentTimeMillis();
            JSONObject session = new JSONObject();
            session.put("accountId", accountId());
            session.put("provider", "taptap");
            session.put("displayName", "TapTap测试玩家");
            session.put("openId", accountId());
            session.put("avatarUrl", "");
            session.put("createdAt", now);
            session.put("lastLoginAt", now);
            session.put("compliance", compliance());
            return session;
        }

        /**
         * Returns fixed values reporting a verified adult who can play; only checkedAt varies
         * between calls.
         */
        private JSONObject compliance() throws JSONException {
            JSONObject compliance = new JSONObject();
            compliance.put("realNameStatus", "verified");
            compliance.put("ageGroup", "adult");
            compliance.put("canPlay", true);
            compliance.put("reason", "Android 测试壳模拟实名通过");
            compliance.put("checkedAt", System.currentTimeMillis());
            compliance.put("source", "taptap");
            return compliance;
        }

        /**
         * Replies after a 900 ms delay on the main looper. The result is nested under value, so
         * the page sees {ok:true,value:{ok:true,rewarded:true,reason}}.
         */
        private void showRewardedAd(String id, String placement) {
            handler.postDelayed(() -> {
                try {
                    JSONObject result = new JSONObject();
                    result.put("ok", true);
                    result.put("rewarded", true);
                    result.put("reason", "Android 测试壳模拟激励广告完成: " + placement);
                    resolveValue(id, result);
                } catch (JSONException error) {
                    resolveError(id, "广告返回组装失败");
                }
            }, 900);
        }

        /**
         * If no non-empty id is stored, generates "android_" plus the 32 hex digits of a random
         * UUID without hyphens and saves it. apply updates the in-memory preferences at once, so
         * the second call in mockTapTapSession reads the same id.
         */
        private String accountId() {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            String accountId = preferences.getString(ACCOUNT_ID, null);
            if (accountId != null && !accountId.isEmpty()) {
                return accountId;
            }
            accountId = "android_" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(ACCOUNT_ID, accountId).apply();
            return accountId;
        }
    }
}

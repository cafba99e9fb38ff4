/*
 * Runs MainActivity under Robolectric from the command line and prints what its JavaScript bridge
 * replies, one line per request. It sets up the activity, finds its WebView, and asks the
 * activity's WebViewClient for the first loaded URL. It then reads the file named by the bridge
 * system property line by line. A "back" line presses back, and any other line is posted to the
 * bridge as a message. After each message the main looper runs for one second, and the newest
 * evaluated script is printed. MainActivityTest reuses webView and serve.
 */
package com.branolin.zhancheng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in Robolectric, its host: {@code mvn -q test -Dtest=Launch -Dbridge=FILE}. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        System.out.println("loaded " + url);
        WebResourceResponse page = serve(webView, url);
        // Reading the stream consumes it, so this response's data can't be read again.
        System.out.println("served " + page.getMimeType() + ", " + page.getData().readAllBytes().length + " bytes");

        MainActivity.NativeBridge bridge = (MainActivity.NativeBridge) shadow.getJavascriptInterface("AndroidBridge");
        // The bridge property must name a readable file; each line is sent unchanged as one raw
        // message.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("bridge")))) {
            if (line.equals("back")) {
                activity.onBackPressed();
                System.out.println("back: finishing " + activity.isFinishing());
                continue;
            }
            // Kept so the identity check below can tell whether this message caused a new
            // evaluation.
            String before = shadow.getLastEvaluatedJavascript();
            bridge.postMessage(line);
            // A full second also lets replies posted with a delay run, such as the rewarded ad
            // reply that comes after 900 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            String script = shadow.getLastEvaluatedJavascript();
            // Every reply is a new string, so the same object means that none came.
            System.out.println(script == before ? "no reply" : script);
        }
    }

    static WebView webView(Activity activity) {
        // Relies on the WebView being the first child of the activity's content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Asks the activity's WebViewClient for a URL, as the WebView engine does for each load. */
    static WebResourceResponse serve(WebView webView, String url) {
        // A minimal main-frame GET with no headers, enough for the client to choose by URL.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Null means the client declined the URL and left the load to the WebView.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }
}

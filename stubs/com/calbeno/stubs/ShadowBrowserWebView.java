/*
 * Stand-in for the WebView's browser engine, which Robolectric lacks (its WebView loads nothing and
 * fires no callback). A Robolectric shadow of android.webkit.WebView, registered in
 * src/test/resources/robolectric.properties for the tests and the example. It fetches pages over
 * HTTP with OkHttp, sending the given headers, the WebSettings user agent and CookieManager's
 * cookies and storing Set-Cookie there; it follows redirects and meta refreshes itself, offering
 * each to shouldOverrideUrlLoading, and fires the client callbacks on the main looper. It renders
 * nothing and has no script engine: of a script it only answers the page reads that HtmlSource
 * injects (read()), computed with Jsoup from the loaded page; any other script is not run.
 */
package com.calbeno.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowBrowserWebView extends ShadowWebView {
    /** The engine's HTTP client, which leaves redirects to the engine; a test may give it its own trust. */
    public static OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();
    private static final Pattern BRIDGE_CALL = Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)\\((.*)\\);?", Pattern.DOTALL);
    private static final Pattern REFRESH = Pattern.compile("(\\d+)\\s*;\\s*url\\s*=\\s*['\"]?([^'\"]+)['\"]?", Pattern.CASE_INSENSITIVE);
    private static final String SUBRESOURCES = "script[src], img[src], iframe[src], embed[src], source[src], video[src], link[href]";

    @RealObject
    private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "WebView network");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Document page;
    /** Counts navigations on the main thread; callbacks of a superseded one are dropped. */
    private int navigation;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        Matcher call = BRIDGE_CALL.matcher(url);
        if (call.matches()) {
            callBridge(call.group(1), call.group(2), read(call.group(3)));
        } else if (!url.startsWith("javascript:")) {
            super.loadUrl(url, headers);
            navigate(url, headers, null);
        }
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        navigate(url, null, postData);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        String value = read(script);
        if (callback != null) {
            main.post(() -> callback.onReceiveValue(value == null ? "null" : JSONObject.quote(value)));
        }
    }

    /** The page reads that HtmlSource injects; null for any other script. */
    private String read(String script) {
        Document doc = page;
        if (doc == null) return null;
        if (script.contains("document.getElementsByTagName('html')[0].outerHTML")) return doc.selectFirst("html").outerHtml();
        if (script.contains("document.body.innerText")) return doc.body().text();
        return null;
    }

    /** Calls the added interface's method off the UI thread, as WebView's bridge does. */
    private void callBridge(String name, String method, String value) {
        Object bridge = getJavascriptInterface(name);
        if (bridge == null || value == null) return;
        network.execute(() -> {
            try {
                Method target = bridge.getClass().getMethod(method, String.class);
                target.setAccessible(true);
                target.invoke(bridge, value);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        });
    }

    private WebViewClient client() {
        return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
    }

    private void navigate(String url, Map<String, String> headers, byte[] postData) {
        int id = ++navigation;
        String userAgent = view.getSettings().getUserAgentString();
        network.execute(() -> {
            String target = url.startsWith("view-source:") ? url.substring("view-source:".length()) : url;
            // The returned value is ignored and the page is always fetched here, whereas WebView
            // would use a non-null WebResourceResponse in place of the network.
            client().shouldInterceptRequest(view, request(target, headers, false));
            String body = "";
            String next = null;
            try {
                Request.Builder builder = new Request.Builder().url(target).header("User-Agent", userAgent);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) builder.header(header.getKey(), header.getValue());
                }
                String cookie = CookieManager.getInstance().getCookie(target);
                if (cookie != null) builder.header("Cookie", cookie);
                if (postData != null) builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postData));
                try (Response response = http.newCall(builder.build()).execute()) {
                    for (String setCookie : response.headers("Set-Cookie")) CookieManager.getInstance().setCookie(target, setCookie);
                    if (response.isRedirect() && response.header("Location") != null) {
                        next = StringUtil.resolve(target, response.header("Location"));
                    }
                    body = response.body().string();
                }
            } catch (IOException e) {
                // Shown as an empty page, which still finishes loading.
                e.printStackTrace();
            }
            String html = body;
            String location = next;
            main.post(() -> arrive(id, url, target, html, location, headers));
        });
    }

    private void arrive(int id, String url, String target, String html, String location, Map<String, String> headers) {
        if (id != navigation || wasDestroyCalled()) return;
        if (location != null) {
            if (!client().shouldOverrideUrlLoading(view, request(location, null, true))) navigate(location, headers, null);
            return;
        }
        Document doc = Jsoup.parse(html, target);
        doc.outputSettings().prettyPrint(false);
        page = doc;
        client().onPageStarted(view, url, null);
        network.execute(() -> {
            for (Element element : doc.select(SUBRESOURCES)) {
                client().shouldInterceptRequest(view, request(element.absUrl(element.hasAttr("src") ? "src" : "href"), null, false));
            }
            main.post(() -> finish(id, url, doc));
        });
    }

    private void finish(int id, String url, Document doc) {
        if (id != navigation || wasDestroyCalled()) return;
        WebChromeClient chrome = getWebChromeClient();
        // Progress is reported once, at 100, whereas WebView also reports the values along the
        // way.
        if (chrome != null) chrome.onProgressChanged(view, 100);
        client().onPageFinished(view, url);
        Element refresh = doc.selectFirst("meta[http-equiv=refresh]");
        Matcher content = REFRESH.matcher(refresh == null ? "" : refresh.attr("content").trim());
        if (content.matches()) {
            String next = StringUtil.resolve(doc.location(), content.group(2).trim());
            main.postDelayed(() -> {
                if (id == navigation && !wasDestroyCalled() && !client().shouldOverrideUrlLoading(view, request(next, null, false))) {
                    navigate(next, null, null);
                }
            }, Long.parseLong(content.group(1)) * 1000);
        }
    }

    private static WebResourceRequest request(String url, Map<String, String> headers, boolean redirect) {
        Map<String, String> requestHeaders = headers == null ? new HashMap<>() : new HashMap<>(headers);
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                // This is always true, even for the subresource requests made in arrive, where
                // WebView gives false.
                return true;
            }

            @Override
            public boolean isRedirect() {
                return redirect;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                // This is always GET, even for postUrl navigations, where WebView reports POST.
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return requestHeaders;
            }
        };
    }
}

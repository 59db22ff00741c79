/*
 * One-shot client for an HtmlSource's WebView: on the first finished page it restores a plain
 * client, starts the view-source: load of the source url with the usual extra headers, tags the
 * view and releases pageLock before that load finishes.
 */
package com.calbeno;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

class ViewSourceClient extends MyWebViewClient {
    final HtmlSource source;

    ViewSourceClient(HtmlSource source) {
        this.source = source;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        source.webView.setWebViewClient(new MyWebViewClient());
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Requested-With", WebUtils.requestedWith);
        headers.put("Upgrade-Insecure-Requests", "1");
        source.webView.loadUrl("view-source:" + source.url, headers);
        source.webView.setTag("ViewSource");
        source.pageLock.release();
    }
}

/*
 * A WebView subclass adding nothing; it only passes the context on.
 */
package com.calbeno;

import android.content.Context;
import android.webkit.WebView;

public class MyWebView extends WebView {
    public MyWebView(Context context) {
        super(context);
    }
}

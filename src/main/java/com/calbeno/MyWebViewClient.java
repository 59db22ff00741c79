/*
 * A WebViewClient subclass with no overrides, so every callback keeps its default behaviour.
 */
package com.calbeno;

import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
}

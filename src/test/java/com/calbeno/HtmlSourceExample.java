/*
 * Runs loadHtml, getHtmlDefault and, when a pattern is given, getSourceByUrl on the page named by
 * the url property, each on a fresh HtmlSource. It prints each page's title and length, or the url
 * that was found.
 */
package com.calbeno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the README runs it: -Durl=PAGE [-Dpattern=PARTS]. Android's part is taken by
 * Robolectric: MainActivity is started, calls run off the UI thread, and the main looper runs with
 * its clock keeping pace with real time.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlSourceExample {
    /**
     * Each round advances the looper clock by 5 ms, matching offUiThread's 5 ms sleep, so delayed
     * posts such as timeouts fall due at about their real delay.
     */
    private static final Runnable HOST = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String url = System.getProperty("url");
        String pattern = System.getProperty("pattern", "");
        print("loadHtml", AppTest.offUiThread(() -> new HtmlSource(url).loadHtml(), HOST));
        print("getHtmlDefault", AppTest.offUiThread(() -> new HtmlSource(url).getHtmlDefault(), HOST));
        if (!pattern.isEmpty()) {
            System.out.println("getSourceByUrl: " + AppTest.offUiThread(() -> new HtmlSource(url).getSourceByUrl(pattern), HOST));
        }
    }

    private static void print(String call, String html) {
        System.out.println(call + ": title \"" + Jsoup.parse(html).title() + "\", " + html.length() + " characters");
    }
}

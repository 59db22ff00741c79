/*
 * Base of the Robolectric tests. Before each test it starts a MockWebServer on loopback and
 * launches MainActivity. After each test it stops the server and resets the WebUtils settings that
 * tests change, so markers and flags don't carry over. offUiThread runs blocking work on a worker
 * thread while the test thread drains the main looper, where the WebView callbacks that work waits
 * for are posted.
 */
package com.calbeno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, with a page server on 127.0.0.1, and runs calls as the app must. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final Runnable NO_STEP = () -> { };
    final MockWebServer server = new MockWebServer();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // setup() runs create, start and resume, so MyApplication already reports this activity as
        // current.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() throws Exception {
        server.shutdown();
        WebUtils.challengeMarkers = "";
        WebUtils.errorMarkers = "";
        WebUtils.blockedTags = "";
        WebUtils.useProxy = false;
        WebUtils.useWebView = false;
        WebUtils.proxyUrl = "";
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** A page that passes checkContent: its padding sits in the head, out of its text. */
    static MockResponse page(String title, String body) {
        // The 500 characters alone meet checkContent's length rule (499 fail in HttpJobsTest), so
        // an empty body still passes.
        return new MockResponse().setBody("<html><head><title>" + title + "</title><meta name=\"padding\" content=\""
                + "x".repeat(500) + "\"></head><body>" + body + "</body></html>");
    }

    /**
     * Runs call off the UI thread, as HtmlSource's WebView jobs need, while this (the main) thread
     * idles the main looper and takes the user's step between rounds.
     */
    static <T> T offUiThread(Callable<T> call, Runnable userStep) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        long end = System.currentTimeMillis() + 120000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            // Runs everything due on the main looper; without this the posted WebView callbacks
            // never run and call keeps waiting.
            shadowOf(Looper.getMainLooper()).idle();
            userStep.run();
            Thread.sleep(5);
        }
        // If the 120 s deadline passes first, get times out after one more second. An exception
        // from call comes back wrapped in ExecutionException.
        return task.get(1, TimeUnit.SECONDS);
    }
}

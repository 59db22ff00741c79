/*
 * Checks the HtmlSource jobs that drive a WebView, with ShadowBrowserWebView fetching pages from
 * the MockWebServer and firing client callbacks on the main looper. Every job runs through
 * offUiThread, and many tests pass a user step that acts between looper rounds as a person would:
 * navigating the shown WebView, closing a dialog, leaving the app or moving the clock. Together
 * they cover checks shown to the user, agent retries, posts, URL sniffing, challenge dialogs,
 * WebView reuse and release, and the view-source client.
 */
package com.calbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calbeno.stubs.ShadowBrowserWebView;

import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WebViewJobsTest extends AppTest {
    @Test
    public void getHtmlDefaultReadsThePageThroughTheWebView() throws Exception {
        server.enqueue(page("Home", ""));
        assertEquals("Home", Jsoup.parse(offUiThread(() -> new HtmlSource(url("/")).getHtmlDefault(), NO_STEP)).title());
    }

    @Test
    public void aPageLackingContentCheckIsShownUntilTheUsersPageHoldsIt() throws Exception {
        // The gate page lacks "needle", so the job shows its WebView in the layout and waits for a
        // page that holds it.
        server.enqueue(page("Gate", ""));
        server.enqueue(page("Inside", "needle"));
        ViewGroup layout = activity.findViewById(R.id.layout);
        boolean[] stepped = {false};
        String html = offUiThread(() -> new HtmlSource(url("/gate")).getHtmlWithUrl("needle"), () -> {
            // Acts once, when the WebView is attached, by navigating it to the page with the
            // needle, as the user would.
            if (!stepped[0] && layout.getChildCount() > 0) {
                stepped[0] = true;
                ((WebView) layout.getChildAt(0)).loadUrl(url("/inside"));
            }
        });
        assertTrue(stepped[0]);
        assertTrue(html.contains("needle"));
        // When the user leaves the app during the wait, the polling still ends.
        server.enqueue(page("Gate", ""));
        html = offUiThread(() -> new HtmlSource(url("/gate")).getHtmlWithUrl("needle"), () -> {
            // The third request is the new gate page. The activity is destroyed once at that
            // point, and the job must end with the gate page it has.
            if (server.getRequestCount() == 3 && !activity.isDestroyed()) controller.pause().stop().destroy();
        });
        assertEquals("Gate", Jsoup.parse(html).title());
    }

    @Test
    public void anInvalidResultIsRetriedOnceWithTheWebViewsOwnAgent() throws Exception {
        server.enqueue(page("One", ""));
        server.enqueue(page("Two", ""));
        String agent = WebUtils.getUserAgent(url("/"));
        try {
            // A data script whose answer never comes leaves the result empty, hence invalid.
            String text = offUiThread(() -> new HtmlSource(url("/")).fetchWithRetries("", "document.title", null, null), NO_STEP);
            assertEquals("", text);
            assertEquals(agent, server.takeRequest().getHeader("User-Agent"));
            // The retry sends the WebView's own agent, which is then stored for the host.
            String webViewAgent = server.takeRequest().getHeader("User-Agent");
            assertNotEquals(agent, webViewAgent);
            assertEquals(webViewAgent, WebUtils.getUserAgent(url("/")));
        } finally {
            // The user agent map is static and stopApp does not reset it, so the old agent is put
            // back here.
            WebUtils.setUserAgent(url("/"), agent);
        }
    }

    @Test
    public void postAjaxDocumentWithoutDataReadsTheCurrentPage() throws Exception {
        server.enqueue(page("Ajax", ""));
        // With empty data nothing is posted, and the document of the loaded page comes back.
        assertEquals("Ajax", offUiThread(() -> new HtmlSource(url("/")).postAjaxDocument(""), NO_STEP).title());
    }

    @Test
    public void postHtmlPostsTheQueryToTheHttpsPath() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        // From here the server answers only over TLS, with a certificate for 127.0.0.1.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        OkHttpClient engine = ShadowBrowserWebView.http;
        // The engine's client is static, so it is given trust in the test certificate here and
        // restored in finally.
        ShadowBrowserWebView.http = engine.newBuilder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
        try {
            server.enqueue(page("Form", ""));
            server.enqueue(new MockResponse().setBody("<html><body>Thanks</body></html>"));
            // Both the referer load and the post must reach the TLS server, so both go over https
            // even though url starts with http.
            String referer = url("/form").replace("http:", "https:");
            assertEquals("Thanks", offUiThread(() -> new HtmlSource(url("/send?a=1&b=2"), referer).postHtml(), NO_STEP));
            assertEquals("/form", server.takeRequest().getPath());
            RecordedRequest post = server.takeRequest();
            // The query leaves the path and becomes the form body.
            assertEquals("POST /send HTTP/1.1", post.getRequestLine());
            assertEquals("a=1&b=2", post.getBody().readUtf8());
            // On a source that reuses its WebView, the next fetch after postHtml makes a new one.
            server.enqueue(page("Form", ""));
            server.enqueue(new MockResponse().setBody("<html><body>Again</body></html>"));
            // The true argument keeps one WebView for the source's calls. referer is set on the
            // field, since this constructor takes none.
            HtmlSource reused = new HtmlSource(url("/send?a=1"), true);
            reused.referer = referer;
            assertEquals("Again", offUiThread(reused::postHtml, NO_STEP));
            server.enqueue(page("Next", ""));
            reused.setUrl(referer);
            assertEquals("Next", Jsoup.parse(offUiThread(reused::getHtmlDefault, NO_STEP)).title());
        } finally {
            ShadowBrowserWebView.http = engine;
        }
    }

    @Test
    public void getSourceFindsTheFirstMatchingRequestOnThePageOrOnNextUrl() throws Exception {
        server.enqueue(page("List", "<iframe src=\"/embed/video.mp4\"></iframe>"));
        // "none" matches no request. "video.mp4" matches the iframe's request, which is reported
        // as an absolute url.
        assertEquals(url("/embed/video.mp4"), offUiThread(() -> new HtmlSource(url("/")).getSourceByUrl("none;video.mp4"), NO_STEP));
        server.enqueue(page("Start", ""));
        server.enqueue(page("Player", "<video src=\"/media/clip.m3u8\"></video>"));
        // The first page makes no .m3u8 request, so the job loads the given next url and finds the
        // video source there.
        assertEquals(url("/media/clip.m3u8"), offUiThread(() -> new HtmlSource(url("/")).getSourceWithTag(".m3u8", url("/player")), NO_STEP));
    }

    @Test
    public void aFilteredOutMatchEndsTheWaitAfterMaxWaitMs() throws Exception {
        server.enqueue(page("List", "<iframe src=\"/embed/video.mp4\"></iframe>"));
        // Each round moves the clock by one second, so the wait limit passes within a few rounds
        // instead of real seconds.
        HtmlSource.HtmlResult result = offUiThread(() -> new HtmlSource(url("/")).loadFromWebView("video.mp4", "", "", null, 3),
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));
        // The only match is filtered out, so no url is found, yet the loaded page is still
        // returned.
        assertEquals("", result.url);
        assertTrue(result.html.contains("<title>List</title>"));
    }

    @Test
    public void aChallengePageIsShownInADialogUntilNavigationReachesTheSource() throws Exception {
        WebUtils.challengeMarkers = "Checking your browser";
        // The page holds the challenge text and refreshes after 2 s. The refresh gets the next
        // queued response, whatever its path.
        server.enqueue(page("Wait", "Checking your browser<meta http-equiv=\"refresh\" content=\"2; url=/verified\">"));
        server.enqueue(page("List", "<iframe src=\"/embed/video.mp4\"></iframe>"));
        HtmlSource source = new HtmlSource(url("/"));
        String found = offUiThread(() -> source.getSourceByUrl("video.mp4"), () -> {
            // While the dialog shows, the clock moves 2 s so that the refresh falls due.
            if (source.dialog != null && source.dialog.isShowing()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        });
        assertEquals(url("/embed/video.mp4"), found);
        assertNotNull(ShadowDialog.getLatestDialog());
        // There are two requests: the challenge page and the page the refresh reaches.
        assertEquals(2, server.getRequestCount());
        // Closing the dialog, with its Close button or by going back, repeats the load as well.
        server.enqueue(page("Wait", "Checking your browser"));
        server.enqueue(page("Wait", "Checking your browser"));
        server.enqueue(page("List", "<iframe src=\"/embed/video.mp4\"></iframe>"));
        HtmlSource closing = new HtmlSource(url("/"));
        int[] closed = {0};
        found = offUiThread(() -> closing.getSourceByUrl("video.mp4"), () -> {
            if (closing.dialog == null || !closing.dialog.isShowing()) return;
            // The first dialog is closed with its negative (Close) button and the second by
            // cancel, as going back does. The third load gives the list page.
            if (closed[0]++ == 0) closing.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            else closing.dialog.cancel();
        });
        assertEquals(url("/embed/video.mp4"), found);
        assertEquals(2, closed[0]);
    }

    @Test
    public void oneWebViewServesReusedCallsUntilReleased() throws Exception {
        server.enqueue(page("One", ""));
        server.enqueue(page("Two", ""));
        // The true argument keeps the WebView across calls until releaseWebView.
        HtmlSource source = new HtmlSource(url("/one"), true);
        offUiThread(source::getHtmlDefault, NO_STEP);
        WebView webView = source.webView;
        source.setUrl(url("/two"));
        assertEquals("Two", Jsoup.parse(offUiThread(source::getHtmlDefault, NO_STEP)).title());
        assertSame(webView, source.webView);
        // The thread of the source's handler, which must end once the WebView is released.
        Thread timer = source.handler.getLooper().getThread();
        source.releaseWebView();
        // The WebView is destroyed only when the main looper runs the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(source.webView);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        timer.join(1000);
        assertFalse(timer.isAlive());
        // A WebView that postAjaxDocument made, with no timer of its own, also serves URL sniffing.
        server.enqueue(page("Three", ""));
        server.enqueue(page("List", "<iframe src=\"/embed/video.mp4\"></iframe>"));
        source.setUrl(url("/three"));
        offUiThread(() -> source.postAjaxDocument(""), NO_STEP);
        source.setUrl(url("/list"));
        assertEquals(url("/embed/video.mp4"), offUiThread(() -> source.getSourceByUrl("video.mp4"), NO_STEP));
    }

    @Test
    public void viewSourceClientLoadsTheSourceAfterTheFirstPage() throws Exception {
        server.enqueue(page("One", ""));
        server.enqueue(page("One", ""));
        HtmlSource source = new HtmlSource(url("/"));
        // setupWebView makes the WebView without loading a page, so the test can install
        // ViewSourceClient before the first load.
        source.setupWebView();
        WebView webView = source.webView;
        webView.setWebViewClient(new ViewSourceClient(source));
        webView.loadUrl(source.url);
        offUiThread(() -> {
            // Blocks until pageLock is released after the view-source load.
            source.pageLock.await();
            return null;
        }, NO_STEP);
        assertEquals("ViewSource", webView.getTag());
        assertEquals("view-source:" + url("/"), shadowOf(webView).getLastLoadedUrl());
        // The first request is the plain page. The second is the view-source load, which the
        // engine fetches without its prefix.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("1", request.getHeader("Upgrade-Insecure-Requests"));
        assertEquals(WebUtils.requestedWith, request.getHeader("X-Requested-With"));
    }
}

/*
 * Checks HtmlSource's HTTP jobs against the MockWebServer: headers and WebView cookies on plain
 * fetches, multipart posts, streams, an unreachable host, the fallbacks of loadHtml and
 * fetchProxyHtml, and the rules of checkContent. Responses are served in the order they are
 * queued, so each test's enqueue calls follow the order of the requests the code makes.
 */
package com.calbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import java.io.InputStream;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.jsoup.Jsoup;
import org.junit.Test;

public class HttpJobsTest extends AppTest {
    @Test
    public void appKnowsMainActivityAndItsLayout() {
        assertSame(activity, MyApplication.getInstance().getCurrentActivity());
        assertTrue(activity.findViewById(R.id.layout) instanceof RelativeLayout);
    }

    @Test
    public void fetchHtmlSendsItsHeadersAndTheWebViewsCookies() throws Exception {
        // The first page is loaded through the WebView, whose engine stores sid=42 in
        // CookieManager. The Cookie header on the second request shows that this cookie reached
        // the HTTP fetch.
        server.enqueue(page("Home", "").addHeader("Set-Cookie", "sid=42"));
        server.enqueue(page("Next", ""));
        offUiThread(() -> new HtmlSource(url("/")).getHtmlDefault(), NO_STEP);
        assertTrue(new HtmlSource(url("/next"), url("/")).fetchHtml().contains("<title>Next</title>"));
        // The first recorded request is the WebView's load of "/"; the second is fetchHtml.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals(url("/"), request.getHeader("Referer"));
        assertEquals(WebUtils.getUserAgent(url("/")), request.getHeader("User-Agent"));
        // requestedWith is left empty in these tests, so XMLHttpRequest is expected.
        assertEquals("XMLHttpRequest", request.getHeader("X-Requested-With"));
        assertEquals("sid=42", request.getHeader("Cookie"));
    }

    @Test
    public void postFormSendsAMultipartForm() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // The query splits into three fields. "%20" is decoded, so b is "x y" at 3 bytes, and c,
        // which has no '=', becomes an empty field.
        String answer = new HtmlSource(url("/form")).postForm(Collections.singletonMap("Method", "POST"), "a=1&b=x%20y&c");
        assertEquals("ok", answer);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"a\"\r\nContent-Length: 1\r\n\r\n1\r\n"));
        assertTrue(body.contains("name=\"b\"\r\nContent-Length: 3\r\n\r\nx y\r\n"));
        assertTrue(body.contains("name=\"c\"\r\nContent-Length: 0\r\n\r\n\r\n"));
    }

    @Test
    public void openStreamGivesTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("bytes"));
        try (InputStream in = new HtmlSource(url("/file")).openStreamDefault(null)) {
            assertEquals("bytes", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void anUnreachablePageGivesEmptyTextAndNoStream() {
        // Nothing is expected to listen on port 1, so both calls fail straight from the test
        // thread.
        HtmlSource source = new HtmlSource("http://127.0.0.1:1/");
        assertEquals("", source.fetchHtml());
        assertNull(source.openStreamDefault(null));
    }

    @Test
    public void loadHtmlReadsAnInvalidPageAgainThroughTheWebView() throws Exception {
        server.enqueue(page("Fetched", ""));
        // A page that passes checkContent is taken from the HTTP fetch alone, with one request.
        assertTrue(new HtmlSource(url("/")).loadHtml().contains("<title>Fetched</title>"));
        // The short page fails the length check, so getDocument loads the page again through the
        // WebView, which gets the next queued response.
        server.enqueue(new MockResponse().setBody("<html><body>short</body></html>"));
        server.enqueue(page("Rendered", ""));
        assertEquals("Rendered", offUiThread(() -> new HtmlSource(url("/")).getDocument(), NO_STEP).title());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void fetchProxyHtmlUsesTheProxyFallsBackOnAShortAnswerAndWithoutItTheWebView() throws Exception {
        WebUtils.useProxy = true;
        WebUtils.proxyUrl = url("/proxy?url=");
        server.enqueue(page("Proxied", ""));
        HtmlSource source = new HtmlSource(url("/page"));
        assertTrue(source.fetchProxyHtml().contains("<title>Proxied</title>"));
        // The page url is appended to the prefix as it is, without encoding.
        assertEquals("/proxy?url=" + url("/page"), server.takeRequest().getPath());
        // "too short" fails the length check, so fetchProxyHtml then requests the page directly.
        server.enqueue(new MockResponse().setBody("too short"));
        server.enqueue(page("Direct", ""));
        assertTrue(source.fetchProxyHtml().contains("<title>Direct</title>"));
        WebUtils.useProxy = false;
        WebUtils.useWebView = true;
        server.enqueue(page("Rendered", ""));
        assertEquals("Rendered", Jsoup.parse(offUiThread(source::fetchProxyHtml, NO_STEP)).title());
    }

    @Test
    public void checkContentRejectsShortErrorBlockedAndChallengePages() {
        String page = "x".repeat(500);
        assertTrue(HtmlSource.checkContent(page, false));
        assertFalse(HtmlSource.checkContent(page.substring(1), false));
        // The second argument lifts the length rule.
        assertTrue(HtmlSource.checkContent("short", true));
        assertFalse(HtmlSource.checkContent(page + "404 Not Found", false));
        assertFalse(HtmlSource.checkContent(page + "400 Request Header", false));
        // The trailing ';' leaves an empty part, which containsAny skips.
        WebUtils.errorMarkers = "Oops;";
        WebUtils.blockedTags = "banned;gone";
        WebUtils.challengeMarkers = "Just a moment";
        assertFalse(HtmlSource.checkContent(page + "Oops", false));
        assertFalse(HtmlSource.checkContent(page + "gone", false));
        assertFalse(HtmlSource.checkContent("Just a moment", true));
        // With the second argument true, error and blocked texts are not checked, but the
        // challenge text still is.
        assertTrue(HtmlSource.checkContent("Oops gone", true));
    }
}

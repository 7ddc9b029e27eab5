/*
 * Checks HttpClient against a MockWebServer the way the app uses it. Each test queues canned
 * responses, calls post to get an id, and then polls getPostResult through awaitResult, which runs
 * the main looper between polls so that results posted there can arrive. The tests expect a
 * protobuf POST and a result that is handed out only once. They also expect an HTTP error status
 * to become 10000 plus the status, and a timeout or a cancel to end the post with 11002.
 */
package com.eldator.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives HttpClient as the app does: created on the main thread, polled after the looper ran. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final MockWebServer server = new MockWebServer();
    private final HttpClient client = new HttpClient();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Tries up to 1000 times with a 10 ms sleep between tries, so a post gets roughly ten seconds
     * before the test fails. The first non-null result it gets is also the one that getPostResult
     * gives away.
     */
    private HttpClient.PostResult awaitResult(int postId) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Under Robolectric, tasks queued on the main looper run only when the test idles it,
            // so without this call no result would ever appear.
            shadowOf(Looper.getMainLooper()).idle();
            HttpClient.PostResult result = client.getPostResult(postId);
            if (result != null) return result;
            Thread.sleep(10);
        }
        throw new AssertionError("no result for post " + postId);
    }

    @Test
    public void postSendsProtobufAndHandsResultOutOnce() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {4, 5})));
        int postId = client.post(server.url("/api").toString(), new byte[] {1, 2, 3});
        // On a new client the first post gets id 1.
        assertEquals(1, postId);
        // The result never comes back within post itself, because the looper has not run yet.
        assertNull(client.getPostResult(postId));

        HttpClient.PostResult result = awaitResult(postId);
        assertEquals(0, result.errorCode);
        assertArrayEquals(new byte[] {4, 5}, result.data);
        // A second read returns null, so reading a result removes it.
        assertNull(client.getPostResult(postId));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/x-protobuf", request.getHeader("Content-Type"));
        assertArrayEquals(new byte[] {1, 2, 3}, request.getBody().readByteArray());
    }

    @Test
    public void errorStatusIsAddedToBase() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // This second response serves the follow-up post below.
        server.enqueue(new MockResponse());
        HttpClient.PostResult result = awaitResult(client.post(server.url("/").toString(), new byte[0]));
        // Status 404 becomes 10404, and an error response carries no data.
        assertEquals(10404, result.errorCode);
        assertNull(result.data);

        // The error response is released, so the next post reuses its connection.
        awaitResult(client.post(server.url("/").toString(), new byte[0]));
        // This call drains the first recorded request.
        server.takeRequest();
        // MockWebServer numbers requests per connection, so number 1 shows that the second request
        // went over the first one's connection.
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void timeoutEndsPostWithNetworkFailure() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // With NO_RESPONSE the server never answers, so only the short timeout can end the post.
        client.setTimeout(1);
        HttpClient.PostResult result = awaitResult(client.post(server.url("/").toString(), new byte[0]));
        assertEquals(11002, result.errorCode);
        // Passing the message as the failure text shows it if the prefix check fails.
        assertTrue(result.getExceptionMessage(), result.getExceptionMessage().startsWith("java.net.SocketTimeoutException"));
    }

    @Test
    public void cancelEndsPendingPostAndIgnoresOtherIds() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // The timeout is raised so that the post stays pending until it is cancelled.
        client.setTimeout(60);
        int postId = client.post(server.url("/").toString(), new byte[0]);
        // An id that was never issued must be ignored, leaving the real post running.
        client.cancel(postId + 1);
        // This call blocks until the request reaches the server, so the cancel below hits a call
        // that is in flight.
        server.takeRequest();
        client.cancel(postId);
        // A cancel reports the same code as a timeout.
        assertEquals(11002, awaitResult(postId).errorCode);

        // A repeat cancel after the result was taken must queue nothing, even once the looper
        // runs.
        client.cancel(postId);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(client.getPostResult(postId));
    }
}

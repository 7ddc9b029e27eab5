/*
 * Sends asynchronous HTTP POSTs of binary protobuf data with OkHttp and lets the caller poll for
 * each outcome by an integer id. post() returns a new id at once and keeps the Call in
 * pendingCalls so cancel() can stop it. The OkHttp callbacks pass every outcome to addPostResult,
 * which moves the store onto the Handler's thread. getPostResult() then hands each stored result
 * out once and forgets it.
 */
package com.eldator.plugin;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@SuppressWarnings("unused")
public class HttpClient {
    private static final String TAG = "HttpClient";

    @SuppressWarnings("FieldCanBeLocal")
    private static final int ERROR_CODE_HTTP_STATUS_CODE_BASE = 10000;
    private static final int ERROR_CODE_NETWORK_FAILURE = 11002;

    private static final MediaType MEDIA_TYPE_X_PROTOBUF = MediaType.parse("application/x-protobuf");

    private int timeoutSeconds;
    /**
     * Incremented before each use, so the first id is 1 and 0 never names a post.
     */
    private int lastPostId;
    private HashMap<Integer, PostResult> postResults;
    private HashMap<Integer, Call> pendingCalls;
    private final OkHttpClient sharedClient;
    private final Handler handler;

    public HttpClient() {
        this.timeoutSeconds = 10;
        this.lastPostId = 0;
        this.postResults = new HashMap<>();
        this.pendingCalls = new HashMap<>();
        this.sharedClient = new OkHttpClient();

        //noinspection deprecation
        this.handler = new Handler();

        Log.d(TAG, "HttpClient created.");
    }

    /**
     * Returns null while the post is still running, and also for unknown or already collected ids.
     */
    public PostResult getPostResult(int postId) {
        PostResult result;
        if (postResults.containsKey(postId)) {
            result = postResults.get(postId);
            postResults.remove(postId);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Only posts started afterwards are affected, because each post builds its client from the
     * value current at that moment.
     */
    public void setTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    private void addPostResult(final int postId, final int errorCode, final byte[] data, final Throwable exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                postResults.put(postId, new PostResult(errorCode, data, exception));
                // Once the Call is dropped here, a later cancel() for this id does nothing.
                pendingCalls.remove(postId);
            }
        });
    }

    /**
     * Ids that are not pending are ignored; cancelling a live call makes OkHttp report a failure,
     * which is stored as a network failure.
     */
    public void cancel(int postId) {
        if (pendingCalls.containsKey(postId)) {
            pendingCalls.get(postId).cancel();
        }
    }

    public int post(String url, byte[] data) {
        final int postId = ++lastPostId;

        // The derived client applies this post's timeouts to connect, read and write, and turns
        // retries off so a failed connection ends the call.
        OkHttpClient client = sharedClient.newBuilder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_TYPE_X_PROTOBUF, data))
                .build();

        Call call = client.newCall(request);
        // The Call is stored before enqueue so that it can be cancelled at once.
        pendingCalls.put(postId, call);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "HttpClient onFailure.", e);
                addPostResult(postId, ERROR_CODE_NETWORK_FAILURE, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        try (ResponseBody body = response.body()) {
                            // Error code 0 marks success, and try-with-resources closes the body
                            // after it is read.
                            addPostResult(postId, 0, body.bytes(), null);
                        }
                    } else {
                        addPostResult(postId, response.code() + ERROR_CODE_HTTP_STATUS_CODE_BASE, null, null);
                        response.close();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "HttpClient onResponse fails.", e);
                    addPostResult(postId, ERROR_CODE_NETWORK_FAILURE, null, e);
                }
            }
        });

        return postId;
    }

    public static class PostResult {
        public final int errorCode;
        public final byte[] data;
        public final Throwable exception;

        public PostResult(int errorCode, byte[] data, Throwable exception) {
            this.errorCode = errorCode;
            this.data = data;
            this.exception = exception;
        }

        public String getExceptionMessage() {
            // Produces text such as the exception class name, a colon and its message, or null
            // when there was no exception.
            return exception == null ? null : exception.getClass().getName() + ": " + exception.getMessage();
        }
    }
}

package com.dormerix.invoker;

import java.util.List;
import java.util.Map;

/**
 * Receives the outcome of an asynchronous API call. Every method is called on an OkHttp thread,
 * never on the JavaFX thread.
 *
 * @param <T> the type of the decoded response body
 */
public interface ApiCallback<T> {
    /**
     * The call failed: the server could not be reached (statusCode 0) or answered with a status
     * outside 2xx, or the response could not be decoded.
     */
    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);

    /** The call succeeded with a 2xx status; result is null for an empty body. */
    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);

    /** Bytes of the request body written so far. */
    void onUploadProgress(long bytesWritten, long contentLength, boolean done);

    /** Bytes of the response body read so far. */
    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}

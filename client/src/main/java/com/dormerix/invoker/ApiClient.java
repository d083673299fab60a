package com.dormerix.invoker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Sends the API's HTTP requests (OkHttp) and decodes the JSON answers (Gson). The base URL is the
 * system property {@code dormerix.apiBaseUrl}, read when the client is made.
 */
public class ApiClient {
    static public final String BASE_URL_PROPERTY = "dormerix.apiBaseUrl";
    static public final String DEFAULT_BASE_URL = "http://localhost:8787";
    static private final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String basePath;
    private final OkHttpClient httpClient = new OkHttpClient();
    // Nulls are sent, so an update can clear a field.
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public ApiClient() {
        this.basePath = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    /**
     * Builds a call. Path segments are encoded one by one; query values that are null are left
     * out; deviceCode and token go as headers when not null. The body is an object sent as JSON,
     * a ready RequestBody (multipart), or null.
     */
    public Call buildCall(String method, List<String> pathSegments, Map<String, Object> query,
                          String deviceCode, String token, Object body, ApiCallback<?> callback) {
        HttpUrl.Builder url = HttpUrl.get(basePath).newBuilder();
        for (String segment : pathSegments) {
            url.addPathSegment(segment);
        }
        if (query != null) {
            query.forEach((name, value) -> {
                if (value != null) url.addQueryParameter(name, String.valueOf(value));
            });
        }
        RequestBody requestBody = null;
        if (body instanceof RequestBody rb) {
            requestBody = rb;
        } else if (body != null) {
            requestBody = RequestBody.create(gson.toJson(body), JSON);
        } else if (!method.equals("GET") && !method.equals("DELETE")) {
            requestBody = RequestBody.create(new byte[0], null);
        }
        if (requestBody != null && callback != null) {
            requestBody = new ProgressRequestBody(requestBody, callback);
        }
        Request.Builder request = new Request.Builder().url(url.build()).method(method, requestBody);
        if (deviceCode != null) request.header("X-Device-Code", deviceCode);
        if (token != null) request.header("X-Token", token);
        return httpClient.newCall(request.build());
    }

    /** Runs the call on this thread and decodes its answer into returnType (null for Void). */
    public <T> T execute(Call call, Type returnType) throws ApiException {
        try (Response response = call.execute()) {
            return handleResponse(response, returnType);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /** Runs the call on an OkHttp thread; the callback is called there. */
    public <T> void executeAsync(Call call, Type returnType, ApiCallback<T> callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.onFailure(new ApiException(e), 0, null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                Map<String, List<String>> headers = response.headers().toMultimap();
                T result;
                try (response) {
                    result = handleResponse(response, returnType);
                } catch (ApiException e) {
                    callback.onFailure(e, response.code(), headers);
                    return;
                }
                callback.onSuccess(result, response.code(), headers);
            }
        });
    }

    private <T> T handleResponse(Response response, Type returnType) throws ApiException {
        String text;
        try {
            text = response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            throw new ApiException(e);
        }
        if (!response.isSuccessful()) {
            throw new ApiException(errorMessage(response.code(), text), response.code());
        }
        if (returnType == null || returnType == Void.class || text.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(text, returnType);
        } catch (JsonParseException e) {
            throw new ApiException("Could not read the server's answer: " + e.getMessage(), response.code());
        }
    }

    /** The server's {"detail": "..."} text when it sent one, otherwise the status. */
    private String errorMessage(int code, String text) {
        try {
            JsonObject o = gson.fromJson(text, JsonObject.class);
            if (o != null && o.has("detail")) return o.get("detail").getAsString();
        } catch (RuntimeException e) {
            // not JSON
        }
        return "HTTP " + code + (text.isEmpty() ? "" : ": " + text);
    }

    /** Reports the bytes written to the callback's onUploadProgress. */
    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final ApiCallback<?> callback;

        ProgressRequestBody(RequestBody delegate, ApiCallback<?> callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    callback.onUploadProgress(written, total, written == total);
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}

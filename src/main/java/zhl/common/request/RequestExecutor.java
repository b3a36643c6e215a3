/*
 * Each request runs on a pool thread, where send posts a JSON body and parses the reply into a
 * RequestResponse. The outcome is then posted to the main handler, so callbacks always run on the
 * main thread. Any exception inside send is reported as a failure; a parsed reply with a non-zero
 * code is still reported through onRequestSuccess. The cache overload wraps that path and keeps
 * successful replies in a shared map that is locked on every read, write and clear.
 */
package zhl.common.request;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zhl.common.utils.JsonHp;

/**
 * Sends requests to the app's server as JSON over HTTP ({"type":N,"params":[...]} posted to
 * {base}request; the reply is {"code":0,"message":"...","data":...}) and calls back on the main
 * thread.
 */
public class RequestExecutor {
    /**
     * A cached pool makes a new thread whenever no idle one is free, so there is no limit on
     * concurrent requests.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static and shared by all requests; a change affects only sends that start afterwards.
     */
    private static String baseUrl = "http://localhost:8080/";
    // kept replies by request (type and parameters), with the time they came
    private static final Map<String, Object[]> CACHE = new HashMap<>();

    /**
     * The server's base address, ending in "/".
     */
    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /** Forgets the replies kept for a cache policy. */
    public static void clearRequestCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    public static void execute(final RequestInfo request, final RequestCallback callback) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                // A null response marks failure. Every exception maps to the same fixed message
                // and its detail is not passed on.
                RequestResponse response = null;
                String failure = null;
                try {
                    response = send(request);
                } catch (Exception e) {
                    failure = "网络连接失败，请稍后重试";
                }
                final RequestResponse result = response;
                final String message = failure;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the request is still sent and its answer is
                        // discarded.
                        if (callback == null) {
                            return;
                        }
                        if (result != null) {
                            callback.onRequestSuccess(request, result);
                        } else {
                            callback.onRequestFailure(request, message);
                        }
                    }
                });
            }
        });
    }

    /** As execute, but answered from a kept reply while the policy allows. */
    public static void execute(final RequestInfo request, final RequestCallback callback, final CachePolicy policy) {
        // The key is the type number followed by the parameters as JSON. For example, type 101
        // with params 5 and "a" gives 101[5,"a"].
        final String key = request.getType() + JsonHp.getGson().toJson(request.getParams());
        synchronized (CACHE) {
            final Object[] kept = CACHE.get(key);
            // kept[0] is the storing time in ms and kept[1] the reply. With maxAgeSeconds 60, a
            // reply stored 59,999 ms ago is used and one stored 60,000 ms ago is not. The 1000L
            // keeps the multiplication in long.
            if (kept != null && policy.source == CachePolicy.Source.CACHE
                    && System.currentTimeMillis() - (Long) kept[0] < policy.maxAgeSeconds * 1000L) {
                // A cache hit is still answered later through the main handler, like a network
                // answer.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onRequestSuccess(request, (RequestResponse) kept[1]);
                        }
                    }
                });
                return;
            }
        }
        execute(request, new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestInfo request, RequestResponse response) {
                // Only code-0 replies are stored, whatever the policy's source, and a newer one
                // replaces the older. This callback runs on the main thread.
                if (response.isSuccess()) {
                    synchronized (CACHE) {
                        CACHE.put(key, new Object[]{System.currentTimeMillis(), response});
                    }
                }
                if (callback != null) {
                    callback.onRequestSuccess(request, response);
                }
            }

            @Override
            public void onRequestFailure(RequestInfo request, String message) {
                if (callback != null) {
                    callback.onRequestFailure(request, message);
                }
            }
        });
    }

    /**
     * For type 101 with params 5 and "a", the body is {"type":101,"params":[5,"a"]}.
     */
    private static RequestResponse send(RequestInfo request) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("type", request.getType());
        body.add("params", JsonHp.getGson().toJsonTree(request.getParams()));
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "request").openConnection();
        // Waits at most 10 s to connect and 30 s for each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        try {
            // For an HTTP status of 400 or above, getInputStream throws, so the request ends as a
            // failure.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            JsonObject reply = JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
            // A missing "code" throws here, and malformed JSON throws on the line above; both end
            // as failures.
            int code = reply.get("code").getAsInt();
            // A missing or JSON-null message becomes "".
            String message = reply.has("message") && !reply.get("message").isJsonNull() ? reply.get("message").getAsString() : "";
            JsonElement data = reply.get("data");
            Object value = null;
            // Data is read only for code 0. With no data type, Gson gives plain maps and lists
            // with numbers as Double.
            if (code == 0 && data != null && !data.isJsonNull()) {
                value = request.getDataType() != null
                        ? JsonHp.getGson().fromJson(data, request.getDataType())
                        : JsonHp.getGson().fromJson(data, Object.class);
            }
            return new RequestResponse(code, message, value);
        } finally {
            // Runs even when parsing throws.
            connection.disconnect();
        }
    }
}

/*
 * Runs each request on a shared pool of daemon threads and records it in a static map keyed by its
 * tag, so that cancel can reach it from any thread. send builds a GET URL or a POST body
 * (urlencoded or multipart), reads the status and body, and always disconnects. perform passes the
 * response through the MIME data parser and then the model parser, or a 2xx status test when there
 * is no model parser. deliver removes the request from the map and calls the listeners in order,
 * posted to the main looper or run on the current thread. A cancelled request is stopped after
 * sending and again just before its listeners are called.
 */
package com.lanvotec.net;

import android.os.Handler;
import android.os.Looper;

import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests over HttpURLConnection on background threads, runs the answer through the
 * request's MIME data parser and model parser, and tells its listeners, on the main thread unless
 * the request says otherwise.
 */
public class KTNetDefaultDispatcher {
    private static final String TAG = "KTNet";

    /**
     * The entry is added before the task is queued and removed in deliver, so a request can be
     * cancelled from the moment it is dispatched.
     */
    private static final Map<Integer, KTNetRequest> running = new ConcurrentHashMap<Integer, KTNetRequest>();

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "KTNet");
            // Daemon threads don't keep the process alive while waiting for a slow server.
            thread.setDaemon(true);
            return thread;
        }
    });

    private static Handler mainHandler;

    public void dispatchRequest(final KTNetRequest request) {
        running.put(request.getTag(), request);
        executor.execute(new Runnable() {
            public void run() {
                perform(request);
            }
        });
    }

    /**
     * Tells the request's listeners of a failure without sending it (a request refused before it
     * leaves).
     */
    public void dispatchError(KTNetRequest request, Object error) {
        deliver(request, false, null, error);
    }

    /**
     * Stops a running request; its listeners are not told.
     */
    public static void cancel(int tag) {
        KTNetRequest request = running.remove(tag);
        if (request != null) {
            request.cancelled = true;
            HttpURLConnection connection = request.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void perform(KTNetRequest request) {
        KTNetResponse response = null;
        try {
            // An IOException leaves response null; the request still goes on to fail through the
            // parsers below, which must accept a null response.
            response = send(request);
        } catch (IOException e) {
            KTLog.w(TAG, "request failed: " + request.url + " " + e);
        }
        if (request.cancelled) {
            return;
        }
        Object rawData = request.mimeDataParser != null ? request.mimeDataParser.parse(response) : null;
        boolean success = false;
        Object result = null;
        Object error = null;
        KTNetModelParser parser = request.modelParser;
        if (parser == null) {
            // Integer division picks the status class: 204/100 is 2 (success), 404/100 is 4
            // (failure); no response at all is a failure.
            success = response != null && response.getStatusCode() / 100 == 2;
            if (success) {
                result = rawData;
            } else {
                error = rawData;
            }
        } else {
            try {
                success = parser.checkSuccess(request, response, rawData);
                if (success) {
                    result = parser.parseSuccessModel(request, response, rawData);
                }
            } catch (RuntimeException e) {
                KTLog.e(TAG, "parsing failed: " + request.url, e);
                success = false;
                rawData = null;
            }
            if (!success) {
                error = parser.parseFailureModel(request, response, rawData);
            }
        }
        deliver(request, success, result, error);
    }

    private void deliver(final KTNetRequest request, final boolean success, final Object result, final Object error) {
        Runnable task = new Runnable() {
            public void run() {
                // Removed even when cancelled, so the map doesn't keep finished requests.
                running.remove(request.getTag());
                if (request.cancelled) {
                    return;
                }
                for (KTNetRequestListener listener : request.listeners) {
                    listener.onNetRequestComplete(request, success, result, error);
                }
            }
        };
        // With main-thread delivery off, listeners run on the pool thread, or on the thread that
        // called dispatchError.
        if (request.dispatchResponseInMainThread) {
            // Creates the shared main-looper Handler once, under the class lock, however many pool
            // threads deliver at the same time.
            synchronized (KTNetDefaultDispatcher.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    private KTNetResponse send(KTNetRequest request) throws IOException {
        String query = encodeParameters(request);
        // Only 1 means POST; any other value, including the default 0, sends a GET.
        boolean post = request.httpMethod == 1;
        String url = request.url;
        if (!post && query.length() > 0) {
            url = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Published before connecting, so cancel can disconnect while the request is still sending
        // or reading.
        request.connection = connection;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                byte[] body;
                // Any file, even one with a null body, or a multipart content type makes the body
                // multipart.
                if (!request.files.isEmpty() || "multipart/form-data".equals(request.contentType)) {
                    // Tag and time make the boundary differ between requests.
                    String boundary = "KTNetBoundary" + request.getTag() + "x" + System.currentTimeMillis();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipartBody(request, boundary);
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    body = query.getBytes("UTF-8");
                }
                // The body is fully built first so its exact length can be declared and the
                // connection streams it without buffering it again.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream; when there is none, the
            // response body is null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new KTNetResponse(status, in == null ? null : readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String encodeParameters(KTNetRequest request) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : request.parameters.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Entries come in insertion order; values pass through String.valueOf and URLEncoder,
            // so {"q": "a b"} becomes "q=a+b".
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    private static byte[] multipartBody(KTNetRequest request, String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> entry : request.parameters.entrySet()) {
            // Each parameter becomes a text/plain part with its value as UTF-8 text.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            body.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
            body.write("\r\n".getBytes("UTF-8"));
        }
        for (Map.Entry<String, byte[]> entry : request.files.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // Files with a null body are left out; the field name is also used as the file name.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + entry.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes("UTF-8"));
            body.write(entry.getValue());
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary carries the trailing "--" that ends the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return body.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Reads to the end of the stream before closing it; the caller then disconnects.
        in.close();
        return out.toByteArray();
    }
}

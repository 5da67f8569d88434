/*
 * Holds what the dispatcher reads when sending: URL, method, content type, ordered parameters and
 * files, listeners and the two parsers. cancelled and connection are shared with the dispatcher's
 * threads. Extras and the success class and object are stored for other readers; the dispatcher
 * doesn't use them.
 */
package com.lanvotec.net;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HTTP request: URL, method (0 GET, 1 POST; GET when unset), parameters, files (sent as a
 * multipart body), listeners and the parsers its answer goes through. getTag() is unique in the
 * process and cancels the request through KTNetDefaultDispatcher.cancel.
 */
public class KTNetRequest {
    /**
     * Atomic so that requests built on different threads still get distinct tags, starting at 1.
     */
    private static final AtomicInteger nextTag = new AtomicInteger(1);

    private final int tag = nextTag.getAndIncrement();
    String url;
    int httpMethod;
    String contentType;
    /**
     * True unless changed, so listeners run on the main looper by default.
     */
    boolean dispatchResponseInMainThread = true;
    /**
     * Insertion order is kept, so parameters go out in the order they were added, both in a query
     * and in a multipart body.
     */
    final LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
    /**
     * Each file is sent in its own part, named by its key; a second addFile with the same name
     * replaces the first.
     */
    final LinkedHashMap<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final HashMap<String, Object> extras = new HashMap<String, Object>();
    final ArrayList<KTNetRequestListener> listeners = new ArrayList<KTNetRequestListener>();
    private Class<?> successClass;
    private Object successObject;
    /**
     * When null, the parsers get null rawData.
     */
    KTNetJSONParser mimeDataParser;
    /**
     * When null, success is decided by a 2xx status alone.
     */
    KTNetModelParser modelParser;
    /**
     * Volatile because cancel writes these on one thread while the pool thread sending the request
     * reads them.
     */
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    public int getTag() {
        return tag;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setHttpMethod(int method) {
        this.httpMethod = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDispatchResponseInMainThread(boolean inMainThread) {
        this.dispatchResponseInMainThread = inMainThread;
    }

    public void addListener(KTNetRequestListener listener) {
        listeners.add(listener);
    }

    /**
     * A null value is left out of the request.
     */
    public void addParameter(String name, Object value) {
        if (value != null) {
            parameters.put(name, value);
        }
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public Collection<String> getParameterNames() {
        // Returns the map's live key view, so later addParameter calls show up in it.
        return parameters.keySet();
    }

    public void addFile(String name, byte[] data) {
        files.put(name, data);
    }

    public Set<String> getFileNames() {
        return files.keySet();
    }

    public void putExtra(String name, Object value) {
        extras.put(name, value);
    }

    public Object getExtra(String name) {
        return extras.get(name);
    }

    public void setSuccessClass(Class<?> successClass) {
        this.successClass = successClass;
    }

    public Class<?> getSuccessClass() {
        return successClass;
    }

    public void setSuccessObject(Object successObject) {
        this.successObject = successObject;
    }

    public Object getSuccessObject() {
        return successObject;
    }

    public void setMIMEDataParser(KTNetJSONParser parser) {
        this.mimeDataParser = parser;
    }

    public void setModelParser(KTNetModelParser parser) {
        this.modelParser = parser;
    }
}

/*
 * Collects diagnostic traces as JSON documents and sends them in batches to an Elasticsearch
 * server. createTrace stamps each record with time, session, object identity, module, task and
 * device, and queues it under the current session id. trace adds step, detail and caller fields,
 * and runs only when KTLog logging is on. upload turns the session's queue into a bulk body,
 * removes that queue and can start a new session. It then hands the HTTP work to one background
 * thread, which creates the index if absent, puts the mapping and sends the bulk. Static methods
 * lock the class, and the tracesBySession map guards the queues.
 */
package com.elmetia.log;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogger {

	/**
	 * Fields of one trace, serialized by toString as one document line of the bulk body.
	 */
	private JSONObject fields;

	/**
	 * Zero until the first trace is created; upload does nothing while it is zero.
	 */
	private static long sessionId;

	private static String deviceModel;

	/**
	 * traces grouped by session id
	 */
	private static Hashtable<String, Vector<ErrorLogger>> tracesBySession = new Hashtable<String, Vector<ErrorLogger>>();

	private static ThreadPoolExecutor uploadExecutor;

	/**
	 * Base URL of the trace server (Elasticsearch), a setting given by the game's start.
	 */
	public static String serverUrl;

	private ErrorLogger() {
		fields = new JSONObject();
	}

	/**
	 * Creates a trace with time, session, object@hashcode, module, task and
	 * device model; when autoUpload is set, the trace is queued under the
	 * current session and the session is uploaded once 800 traces are queued.
	 * 
	 * */
	public synchronized static ErrorLogger createTrace(
			boolean autoUpload, Object object, String module, String task) {
		if (sessionId == 0) {
			sessionId = System.currentTimeMillis();
		}
		ErrorLogger log = new ErrorLogger();
		long now = System.currentTimeMillis();
		log.putField("timestamp", now);
		log.putField("@timestamp", now);
		log.putField("time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now)));
		log.putField("session", sessionId);
		// object must be non-null. It is recorded as class name plus hex hash code, for example
		// "java.lang.Object@1a2b3c".
		log.putField("object",
				object.getClass().getName() + '@'
						+ Integer.toHexString(object.hashCode()));
		log.putField("module", module);
		log.putField("task", task);
		if (deviceModel == null) {
			deviceModel = new StringBuilder(32).append(Build.BRAND)
					.append('-').append(Build.MODEL).toString();
		}
		log.putField("devicemodel", deviceModel);
		if (autoUpload) {
			synchronized (tracesBySession) {
				String session = String.valueOf(sessionId);
				Vector<ErrorLogger> traces = tracesBySession.get(session);
				// A fresh queue is started when upload has removed the previous one for this
				// session.
				if (traces == null) {
					traces = new Vector<ErrorLogger>();
				}
				traces.add(log);
				tracesBySession.put(session, traces);
				// At 800 queued traces the session is flushed without changing the id, so later
				// traces start a new queue under the same session.
				if (traces.size() >= 800) {
					ErrorLogger.upload(false);
				}
			}
		}
		return log;
	}

	/**
	 * Builds an Elasticsearch bulk request body from the traces of the given
	 * session.
	 * 
	 * */
	private synchronized static String buildBulkBody(long session) {
		if (tracesBySession.isEmpty()) {
			return null;
		}

		Vector<ErrorLogger> traces = tracesBySession
				.get(String.valueOf(session));
		if (traces == null || traces.isEmpty()) {
			return null;
		}

		// In the bulk format each trace becomes an action line {"create":{}} followed by its
		// document line, and every line ends in a newline as the bulk API requires.
		StringBuffer body = new StringBuffer();
		try {
			JSONObject json;
			for (ErrorLogger t : traces) {
				json = new JSONObject();
				JSONObject index = new JSONObject();
				json.put("create", index);
				body.append(json.toString()).append('\n');
				body.append(t.toString()).append('\n');
			}
			return body.toString();
		} catch (Exception e) {
			KTLog.e("KTTrace", "", e);
		}
		return null;
	}

	private void addCallerInfo(int cursor) {
		// The fixed frame index is counted up from this method through trace, so it records
		// trace's caller only when this is called directly from trace.
		StackTraceElement log = Thread.currentThread().getStackTrace()[4];
		putField("class", log.getClassName());
		putField("method", log.getMethodName());
		putField("thread", Thread.currentThread().getName());
	}

	public synchronized static void trace(Object object, String module,
			String task, String step, String info) {
		if (KTLog.isLogOn()) {
			ErrorLogger log = ErrorLogger.createTrace(true, object,
					module, task);
			log.putField("step", step);
			log.putField("verbose", info);
			log.addCallerInfo(0);
		}
	}

	/**
	 * A value that JSONObject rejects is dropped silently, leaving the trace without that field.
	 */
	private void putField(String fieldName, Object value) {
		try {
			fields.put(fieldName, value);
		} catch (JSONException e) {
		}
	}

	public synchronized static void upload(boolean newSession) {
		if (KTLog.isLogOn()) {
			if (sessionId == 0) {
				return;
			}
			synchronized (tracesBySession) {
				final String bulkBody = buildBulkBody(sessionId);
				if (!TextUtils.isEmpty(bulkBody)) {
					KTLog.v("KTTrace", "upload trace: " + sessionId);
					// The queue is removed before the upload runs, so a failed upload loses those
					// traces instead of sending them again.
					Vector<ErrorLogger> vect=tracesBySession.remove(String.valueOf(sessionId));
					KTLog.v("KTTrace", "upload trace: vector=" + vect.size()+","+vect.hashCode());
					// With newSession the id changes here, so traces created after this call are
					// grouped apart from the batch being sent.
					if (newSession) {
						sessionId = System.currentTimeMillis();
					}
					getUploadExecutor().execute(new Runnable() {

						public void run() {
							try {
								URL url1 = new URL(serverUrl + "/android");
								HttpURLConnection conn1 = (HttpURLConnection) url1.openConnection();
								conn1.setRequestMethod("HEAD");
								conn1.connect();
								// A HEAD on the index answers 404 when the index does not exist.
								// It is then created with settings and mapping before data is
								// sent.
								if (conn1.getResponseCode() == 404) {
									httpPut(serverUrl + "/android", createIndexBody().toString());
								}

								// The mapping is put on every upload, whether or not the index was
								// just created.
								httpPut(serverUrl + "/android/_mapping/log", typeMapping("log").toString());

								StringBuilder urlString = new StringBuilder();
								urlString.append(serverUrl);
								urlString.append("/android/log/_bulk");
								httpPut(urlString.toString(), bulkBody);
							} catch (Exception e) {
								KTLog.e("KTTrace", "", e);
							}
						}
					});
				}

			}
		}
	}

	private static JSONObject indexSettings() throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject index = new JSONObject();
		index.put("number_of_shards", 1);
		index.put("number_of_replicas", 1);
		json.put("index", index);
		return json;
	}

	private static JSONObject typeMapping(String typeName) throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject fields = new JSONObject();
		fields.put("class", fieldType("string"));
		fields.put("method", fieldType("string"));
		fields.put("thread", fieldType("string"));
		fields.put("module", fieldType("string"));
		fields.put("task", fieldType("string"));
		fields.put("step", fieldType("string"));
		fields.put("verbose", fieldType("string"));
		fields.put("session", fieldType("long"));
		fields.put("object", fieldType("string"));
		fields.put("@timestamp", fieldType("date"));
		fields.put("timestamp", fieldType("long"));
		fields.put("time", fieldType("string"));
		fields.put("devicemodel", fieldType("string"));
		JSONObject type = new JSONObject();
		type.put("properties", fields);
		json.put(typeName, type);
		return json;
	}

	/**
	 * Sends the body as UTF-8 JSON with PUT. A 200 response body is read and discarded, and other
	 * response codes are not raised as errors.
	 */
	private static void httpPut(String urlString, String body)
			throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("PUT");
		connection.setRequestProperty("Content-Type",
				"application/json; charset=UTF-8");
		connection.setDoOutput(true);
		connection.setDoInput(true);

		BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
		out.write(body.getBytes("utf-8"));
		out.flush();
		out.close();
		int responseCode = connection.getResponseCode();
		if (responseCode == 200) {
			InputStream inputStream = connection.getInputStream();
			byte[] resultBuffer = new byte[inputStream.available()];
			inputStream.read(resultBuffer);
		}
		connection.disconnect();

	}

	private static JSONObject createIndexBody() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("settings", indexSettings());
		json.put("mappings", typeMapping("log"));
		return json;
	}

	/**
	 * String fields are marked not_analyzed so they are kept as exact values; date fields get an
	 * explicit format.
	 */
	private static JSONObject fieldType(String field) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", field);
		if ("string".equals(field)) {
			json.put("index", "not_analyzed");
		} else if ("date".equals(field)) {
			json.put("format", "yyyy-MM-dd'T'HH:mm:ssZZ");
		}
		return json;
	}

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getUploadExecutor() {
		// One worker thread with up to 100 queued uploads. A further execute while the queue is
		// full is rejected by the default policy with RejectedExecutionException.
		if (uploadExecutor == null) {
			uploadExecutor = new ThreadPoolExecutor(1, // core size
					1, // max size
					15, // keep-alive
					TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100)); // work
																				// queue

			if (Build.VERSION.SDK_INT > 8) {
				// Core thread timeout needs API level 9 or higher; with it the idle worker exits
				// after 15 seconds.
				uploadExecutor.allowCoreThreadTimeOut(true);
			}
			uploadExecutor.setThreadFactory(new ThreadFactory() {
				public Thread newThread(Runnable task) {
					return new Thread(task, "ElmeTia Log Upload");
				}
			});
		}
		return uploadExecutor;
	}

	@Override
	public String toString() {
		return fields.toString();
	}

}

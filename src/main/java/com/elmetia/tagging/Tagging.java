/*
 * Collects analytics events in static, process-wide state and uploads them in batches to a remote
 * service through StartupApi on one background thread. Callers run setup first, since applyConfig
 * dereferences config, then init and applyConfig. The public record methods return false while the
 * service is disabled; otherwise they build a JSON params object and pass it to submitEvent.
 * submitEvent queues the event and, when needed, hands the queue to a worker that merges it with
 * the cache file and uploads it. Failed batches are written back to that file, and named
 * UsageTimers persist durations in shared preferences.
 */
package com.elmetia.tagging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.HashUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.ParamValidator;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.startup.api.StartupApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据统计处理类
 */
public class Tagging {
	private Tagging() {

	}

	/**
	 * Server-issued device id; fetchAccountId fills it lazily from the tagging_device_id
	 * preference, and the registerDevice callback in applyConfig assigns it.
	 */
	private static String deviceId;
	/**
	 * Name of the private cache file for unsent events, made in setup by hashing a fixed prefix
	 * plus the app key, so each app key gets its own file; it is null until setup runs.
	 */
	private static String fileName;
	/**
	 * Gates logging in most catch blocks; init, saveToFile and loadFromFile log their exceptions
	 * regardless.
	 */
	static boolean debug; // 开启log

	/**
	 * Milliseconds (40,000) that must pass on the lastSendTime timer before shouldSend triggers a
	 * send by time alone.
	 */
	static long sendInterval = 40 * 1000;
	/**
	 * Named timers shared across methods: usage, levelUp, stage and lastSendTime; fetchAccountId
	 * clears the whole map when the account changes, and flushUsage saves each entry.
	 */
	private static HashMap<String, UsageTimer> timers = new HashMap<String, UsageTimer>();

	/**
	 * Set by a worker task before sendEvents and cleared when that send ends, which for an upload
	 * is inside the network callback, so the next task spins until then.
	 */
	private static boolean sending;
	/**
	 * Becomes true only after the rules load, so init reads the resource at most once per process;
	 * a failed load leaves it false and the next init retries.
	 */
	private static boolean checkLoaded;
	/**
	 * Starts without rules; init loads them, and its check results decide the return values of the
	 * record methods.
	 */
	private static ParamValidator validator;
	static {
		validator = ParamValidator.create(null);
	}

	/**
	 * Events not yet handed to a worker; addEvent creates it on first use, so it is null before
	 * the first event, and submitEvent drains it into each batch.
	 */
	static Vector<TaggingEvent> pendingEvents;
	/**
	 * Settings in config: setup creates it with the app key, and applyConfig later sets appId and
	 * enabled from the server response.
	 */
	private static class TaggingConfig {
		/** 是否开启 */
		public boolean enabled = true;
		/** Tagging应用id */
		public String appId;
		public String appKey;
		long pauseTimeoutMillis = 1000 * 30;
		long stopTimeoutMillis = 1000 * 40;
		/** 待发送事件超过该数目时提交 */
		int batchSize = 30;
		/** 存储事件的最大数量（超过后后会丢弃旧数据） */
		int maxEvents = 1000;
		/**
		 * How many events trimEvents removes from the front per pass; with 1, a list of 1,003
		 * loses its three oldest entries to reach maxEvents of 1,000.
		 */
		int trimCount = 1;
	}

	/**
	 * Null until setup; isEnabled treats null as disabled, so record methods return false before
	 * setup.
	 */
	static TaggingConfig config;
	private static ThreadPoolExecutor executor;

	/**
	 * Measures wall-clock time since startTime, plus accumulatedMillis carried over; a timer built
	 * with a key restores that total from shared preferences and save writes it back.
	 */
	private static class UsageTimer {
		public boolean running;
		public Context context;
		private long startTime;
		public long accumulatedMillis;
		public String key;

		/**
		 * Starts timing now with running false and no key, so save does nothing for these timers
		 * (usage and lastSendTime).
		 */
		public UsageTimer() {
			startTime = System.currentTimeMillis();
		}

		/**
		 * Marks the timer running and restores any total saved under key, so time from earlier
		 * sessions is added into the next pause.
		 */
		public UsageTimer(Context context, long startTime, String key) {
			running = true;
			this.context = context;
			this.startTime = startTime;
			this.key = key;
			SharedPreferences preferences = PreferenceUtil.getPreferences(context);
			if (preferences.contains(key)) {
				accumulatedMillis = preferences.getLong(key, 0); // 总共累计的
			}
		}

		public long elapsedMillis() {
			return elapsedSince(System.currentTimeMillis());
		}

		public long elapsedSince(long time) {
			return time - startTime;
		}

		/**
		 * Folds the time since startTime into the total and persists it under key; init later
		 * restarts startTime so the next session counts from then.
		 */
		public void save() {
			if (running) { // 存之前更新下
				accumulatedMillis += elapsedMillis();
				SharedPreferences.Editor editor = PreferenceUtil.getEditor(context);
				editor.putLong(key, accumulatedMillis);
				PreferenceUtil.commit(editor);
			}
		}

		public void restart() {
			startTime = System.currentTimeMillis();
		}

		/**
		 * Returns the saved total plus the running time, then zeroes the total and restarts the
		 * clock; e.g. 5,000 ms saved plus 12,000 ms running returns 17,000, and the next call
		 * counts from zero.
		 */
		public long pause() {
			long elapsed = accumulatedMillis + elapsedMillis();
			accumulatedMillis = 0;
			startTime = System.currentTimeMillis(); // 重置开始时间
			return elapsed;
		}
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 * */
	public static void init(Context context) {
		// Validation rules come from a JSON array in a raw resource looked up by name; a missing
		// resource or bad JSON is logged and leaves checkLoaded false.
		if (!checkLoaded) {
			try {
				Resources resources = context.getResources();
				InputStream inputStream = resources
						.openRawResource(resources.getIdentifier(
								"lanvotec_tagging_check", "raw",
								context.getPackageName()));
				byte[] bytes = new byte[inputStream.available()];
				inputStream.read(bytes);
				inputStream.close();
				String checkJsonString = new String(bytes, "utf-8");
				JSONArray checkJsonArray = new JSONArray(checkJsonString);
				validator.loadRules(checkJsonArray);
				checkLoaded = true;
			} catch (Exception e) {
				KTLog.d("", "", e);
			}

		}
		if (timers.containsKey("usage")) {
			UsageTimer usageTimer = timers.get("usage");
		} else { // 使用计时器
			UsageTimer usageTimer = new UsageTimer();
			timers.put("usage", usageTimer);
		}

		// Restarts every timer so time while the app was away is not counted; accumulatedMillis
		// totals are kept.
		Iterator iter = timers.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			timers.get(key).restart();
		}
		reportActivate(context);
	}

	/**
	 * Sends an activate event with immediate set, so the pending queue goes to the worker whether
	 * or not shouldSend would allow it.
	 */
	private static void reportActivate(Context c) {
		// 这里该报一个activate！
		JSONObject params = new JSONObject();
		Tagging.submitEvent(c, "activate", params, true); // 必须直接提交
	}

	/**
	 * Null events are ignored; submitEvent is the only caller, so the lazy creation below runs
	 * under its class lock.
	 */
	private static void addEvent(Context context, TaggingEvent event) {
		if (event == null) {
			return;
		}
		if (pendingEvents == null) {
			pendingEvents = new Vector<TaggingEvent>();
		}
		synchronized (pendingEvents) {
			pendingEvents.add(event);
		}

	}

	/**
	 * 设置appKey
	 * 
	 * @param context
	 *            上下文
	 * @param appKey
	 *            appkey
	 * */
	public static void setup(Context context, String appKey) {
		// Only the first call builds config, so later calls keep the first app key and cache file
		// name.
		if (config == null) {
			config = new TaggingConfig();
			fileName = HashUtil.hash("elmetia_tagging_" + appKey);
			config.appKey = appKey;
		}
		SharedPreferences preferences = PreferenceUtil.getPreferences(context);
		// An empty stored tagging_appid is the off marker applyConfig writes; it disables the
		// service at once and drops the levelUp timer until a later config enables it.
		if (preferences.contains("tagging_appid")) {
			if (TextUtils.isEmpty(preferences.getString("tagging_appid",
					""))) { // 如果保存是""
				config.enabled = false;
				timers.remove("levelUp");
				return; // 直接return
			} else {
				config.enabled = true;
			}
		}

		// Creates the levelUp timer once, restoring its saved total for this app key.
		if (!timers.containsKey("levelUp")) {
			UsageTimer usageTimer = new UsageTimer(context,
					System.currentTimeMillis(),
					"tagging_levelup_accumtimemillis" + config.appKey);
			timers.put("levelUp", usageTimer);
		}
	}

	/**
	 * Registers the device with the model name cut to 128 characters, the generated device id,
	 * channel and app version name; the result arrives in callback.
	 */
	private static void registerDevice(final Context context, final String appId,
			final String channelId, final KTNetRequestListener callback) {
		String deviceName = Build.MODEL;
		int len = 128;
		if (!TextUtils.isEmpty(deviceName) && deviceName.length() > len) {
			deviceName = deviceName.substring(0, len);
		}
		StartupApi.initDevice(appId, SysUtils.generateDeviceId(context),
				deviceName, channelId, SysUtils.getVersionName(context), callback);
	}

	/**
	 * Needs a device id, from memory or preferences, and a non-empty userName, else it returns
	 * without a request. On success it stores account_id; a different, non-empty previous id
	 * clears every timer. Failures are only logged and not retried.
	 */
	public static void fetchAccountId(final Context context, int type,
			final String userName) {
		if (TextUtils.isEmpty(userName)) {
			return;
		}
		final SharedPreferences prefs = PreferenceUtil.getPreferences(context);
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = prefs.getString("tagging_device_id", "");
		}
		if (TextUtils.isEmpty(deviceId)) { // 必须得有deviceId
			return;
		} else {
			StartupApi.initAccount(deviceId, type, userName,
					SysUtils.getVersionName(context), new KTNetRequestListener() {
						@Override
						public void onNetRequestComplete(KTNetRequest request,
								boolean success, Object out, Object error) {
							if (success) {
								JSONObject json = (JSONObject) out;
								try {
									JSONObject data = json
											.getJSONObject("data");
									String accountId = data
											.getString("account_id");

									String previousAccountId = prefs.getString(
											"tagging_account_id", "");
									if (!TextUtils.isEmpty(previousAccountId)
											&& !TextUtils.equals(
													previousAccountId,
													accountId)) {
										// 说明切换了用户
										timers.clear();
									}
									SharedPreferences.Editor editor = prefs
											.edit();
									editor.putString("tagging_account_id",
											accountId);
									PreferenceUtil.commit(editor);
								} catch (Exception e) {
									if (debug) {
										KTLog.e("KTTagging", "", e);
									}
								}
							}
						}
					});
		}
	}

	/**
	 * Sends the duration in seconds as an immediate usage event.
	 */
	private static void reportUsage(Context context, long duration) {
		JSONObject params = new JSONObject();
		try {
			params.put("duration", duration);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e("KTTagging", "", e);
			}
		}
		submitEvent(context, "usage", params, true);
	}

	/**
	 * 记录事件，需要时在后台线程提交
	 * */
	private synchronized static void submitEvent(final Context context,
			String action, JSONObject params, final boolean immediate) {
		if (debug) {
			KTLog.v("KTTagging", "logSubmitData,action=" + action
					+ ",params=" + params);
		}

		addEvent(context, new TaggingEvent(action, params));

		// Because || short-circuits, shouldSend runs only for non-immediate events, so immediate
		// ones do not reset the lastSendTime timer.
		if (immediate || shouldSend()) {
			// The batch is copied and the shared queue cleared, so events arriving later go into
			// the next batch.
			final Vector<TaggingEvent> events = new Vector<TaggingEvent>(); // 要保存的事件
			if (pendingEvents != null && pendingEvents.size() > 0) {
				events.addAll(pendingEvents);
				pendingEvents.clear(); // 去掉
			}
			try {
				// The single worker's queue holds 100 tasks; when it is full, execute throws
				// RejectedExecutionException into the catch below and the events copied above are
				// neither sent nor saved.
				getExecutor().execute(new Runnable() {
					@Override
					public void run() { // 等待上一次发送结束
						// Polls every 10 ms until the previous send clears sending; since there is
						// one worker, later tasks also wait in the queue.
						while (sending) {
							SystemClock.sleep(10);
						}
						sending = true;
						sendEvents(context, events);
					}
				});
			} catch (Exception e) {
				if (debug) {
					KTLog.e("KTTagging", "", e);
				}
			}
		}
	}

	/**
	 * Reads url, app_id and enabled from the server config; the service counts as enabled only if
	 * the flag is true and app_id is non-empty.
	 */
	public static void applyConfig(final Context context, JSONObject config,
			String channelId, String appKey) {
		StartupApi.baseUrl = config.optString("url");

		Tagging.config.appId = config.optString("app_id");

		Tagging.config.enabled = config.optBoolean("enabled")
				&& !TextUtils.isEmpty(Tagging.config.appId);

		final SharedPreferences prefs = PreferenceUtil.getPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();

		// 只要有一个不开启，把保存！
		if (!isEnabled()) {
			// When disabled, stores the empty off marker that setup checks on the next launch, and
			// discards the cache file and pending events.
			editor.putString("tagging_appid", "");
			deleteCacheFile(context);
			if (pendingEvents != null && !pendingEvents.isEmpty()) {
				pendingEvents.clear();
			}
			PreferenceUtil.commit(editor);
		} else {
			if (prefs.contains("tagging_appid")) {
				// An empty stored id means the service was off until now; pausing the levelUp
				// timer zeroes its total so time while off is not reported.
				if (TextUtils.isEmpty(prefs.getString("tagging_appid", ""))) { // 发现变成开启
					UsageTimer usageTimer = null;
					if (timers.containsKey("levelUp")) {
						usageTimer = timers.get("levelUp");
					} else {
						usageTimer = new UsageTimer(context,
								System.currentTimeMillis(),
								"tagging_levelup_accumtimemillis"
										+ Tagging.config.appKey);
						timers.put("levelUp", usageTimer);
					}
					usageTimer.pause();
				}
			}
			editor.putString("tagging_appid", Tagging.config.appId);
			PreferenceUtil.commit(editor);

			// With a device id but no account id, requests one using the generated device id as
			// user name; with no device id, registers first and chains fetchAccountId from the
			// callback.
			if (prefs.contains("tagging_device_id")) { // 有deviceid
				if (!prefs.contains("tagging_account_id")) {
					String uniqueId = SysUtils.generateDeviceId(context);
					fetchAccountId(context, 0, uniqueId);
				}
			} else { // 没有deviceid 在这里重置accountId
				registerDevice(context, Tagging.config.appId, channelId,
						new KTNetRequestListener() {
							public void onNetRequestComplete(
									KTNetRequest request, boolean success,
									Object out, Object error) {
								if (success) {
									JSONObject json = (JSONObject) out;
									try {
										JSONObject data = json
												.getJSONObject("data");
										deviceId = data
												.getString("device_id");
										SharedPreferences.Editor editor2 = prefs.edit();
										editor2.putString(
												"tagging_device_id",
												deviceId);
										PreferenceUtil.commit(editor2);
										String uniqueId = SysUtils.generateDeviceId(context);
										fetchAccountId(context, 0,uniqueId);
									} catch (Exception e) {
										if (debug) {
											KTLog.e("KTTagging", "", e);
										}
									}
								}
							}
						});
			}
		}
	}

	/**
	 * 开始副本
	 * 
	 * @param context
	 *            上下文
	 * @param stageId
	 *            副本
	 * @return 如果可以开始，返回true
	 * */
	public static boolean startStage(Context context, int stageId) {
		if (!isEnabled()) {
			return false;
		}
		boolean success = true;
		if (!validator.check("stage", stageId)) {
			success = false;
		}

		UsageTimer usageTimer = null;
		if (timers.containsKey("stage")) {
			usageTimer = timers.get("stage");
		} else { // 如果没有
			usageTimer = new UsageTimer(context, System.currentTimeMillis(),
					"tagging_stage_accumtimemillis" + config.appKey);
			timers.put("stage", usageTimer);
		}

		SharedPreferences preferences = PreferenceUtil.getPreferences(context);

		int lastStageId = 0;
		if (preferences.contains("tagging_last_stage")) {
			lastStageId = preferences.getInt("tagging_last_stage", 0);
			// If the same stage was started before and has carried-over time, that run is reported
			// complete with status 0 first; e.g. 95,400 ms gives 95 seconds, and a total under
			// 1,000 ms gives 0, so completeStage measures by pausing instead.
			if (usageTimer.accumulatedMillis > 0 && lastStageId == stageId) {
				long elapsedSeconds = usageTimer.accumulatedMillis / 1000;
				completeStage(context, lastStageId, 0, elapsedSeconds);
			}
		}

		// 这里要把数字清空
		usageTimer.pause();

		SharedPreferences.Editor editor = PreferenceUtil.getEditor(context);
		// Saved so the next startStage can tell a repeat of the same stage.
		editor.putInt("tagging_last_stage", stageId);
		PreferenceUtil.commit(editor);

		JSONObject params = new JSONObject();
		try {
			params.put("stage", stageId);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e("KTTagging", "", e);
			}
		}
		submitEvent(context, "stage_start", params, false);
		// Returns the validator result, but the event is sent either way.
		return success;
	}

	/**
	 * 
	 * @param context
	 *            上下文
	 * @param stageId
	 *            副本id
	 * @param seconds
	 *            持续的秒数
	 * @param status
	 *            副本状态
	 */
	public static boolean completeStage(Context context, int stageId,
			int status, long seconds) {
		if (!isEnabled()) {
			return false;
		}

		boolean success = true;
		if (!validator.check("stage", stageId)) {
			success = false;
		}

		JSONObject params = new JSONObject();
		UsageTimer timer = null;
		if (timers.containsKey("stage")) {
			timer = timers.get("stage");
		} else {
			timer = new UsageTimer(context, System.currentTimeMillis(),
					"tagging_stage_accumtimemillis" + config.appKey);
			timers.put("stage", timer);
		}

		// Zero means the timer supplies the duration: pause returns the milliseconds since the
		// stage started plus any carried total, e.g. 61,900 ms becomes 61 seconds.
		if (seconds == 0) {
			seconds = timer.pause() / 1000;
		}
		try {
			params.put("stage", stageId);
			params.put("status", status);
			params.put("duration", seconds);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e("KTTagging", "", e);
			}
		}
		submitEvent(context, "stage_complete", params, false);

		return success;
	}

	/**
	 * 升级
	 * 
	 * @param context
	 *            上下文
	 * @param level
	 *            升级成的等级
	 * @param duration
	 *            若从上次升级到当前升级过了duration秒，该值可传送该值，否则可传0
	 * @return 如果可以升级，返回true
	 */
	public static boolean levelUp(Context context, int level, long duration) {
		if (!isEnabled()) {
			return false;
		}
		boolean success = true;
		if (!validator.check("level", level)) {
			success = false;
		}

		UsageTimer usageTimer = null;
		if (timers.containsKey("levelUp")) {
			usageTimer = timers.get("levelUp");
		} else {
			usageTimer = new UsageTimer(context, System.currentTimeMillis(),
					"tagging_levelup_accumtimemillis" + config.appKey);
			timers.put("levelUp", usageTimer);
		}

		// As in completeStage, zero lets the timer supply the time since the last level event,
		// e.g. 180,250 ms becomes 180 seconds.
		if (duration == 0) {
			long elapsedSeconds = usageTimer.pause() / 1000;
			duration = elapsedSeconds;
		}

		JSONObject params = new JSONObject();
		try {
			params.put("duration", duration);
			params.put("level", level);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e("KTTagging", "", e);
			}
		}

		submitEvent(context, "level", params, false);
		return success;
	}

	/**
	 * 设置用户信息
	 * 
	 * @param userName
	 *            用户名
	 * @param age
	 *            用户年龄
	 * @param gender
	 *            性别
	 * @return 如果可以，返回true
	 */
	public static boolean setProfile(Context context, String userName, int age,
			int gender) {
		if (!isEnabled()) {
			return false;
		}
		// All three checks run; any failure makes the return false, but the profile event is still
		// sent.
		boolean success = true;
		if (!validator.check("username", userName)) {
			success = false;
		}
		if (!validator.check("age", age)) {
			success = false;
		}
		if (!validator.check("gender", gender)) {
			success = false;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("name", userName);
			params.put("age", age);
			params.put("gender", gender);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e("KTTagging", "", e);
			}
		}
		submitEvent(context, "profile", params, false);
		return success;
	}

	/**
	 * 设置数字
	 * 
	 * @param key
	 *            此数字的key
	 * @param amount
	 *            此数字的值
	 * @return 如果可以，返回true
	 */
	public static boolean setNumber(Context context, String key, long amount) {
		if (!isEnabled()) {
			return false;
		}
		boolean success = true;

		if (TextUtils.isEmpty(key)) {
			success = false;
		} else if (!validator.check("labelKey", key)) {
			success = false;
		}

		// Here a failed check suppresses the event entirely instead of only changing the return
		// value.
		if (success) {
			JSONObject params = new JSONObject();
			try {
				params.put("key", key);
				params.put("value", amount);
			} catch (JSONException e) {
				if (debug) {
					KTLog.e("KTTagging", "", e);
				}
			}

			submitEvent(context, "number", params, false);
		}
		return success;
	}

	/**
	 * 设置一些标签
	 * 
	 * @param key
	 *            标签的key
	 * @param value
	 *            标签的value
	 * @return 是否成功
	 */
	public static boolean setLabel(Context context, String key, String value) {
		if (!isEnabled()) {
			return false;
		}
		boolean success = true;
		// An empty or invalid key returns false with no event; an invalid value is still sent but
		// returns false.
		if (TextUtils.isEmpty(key)) {
			return false;
		} else if (!validator.check("labelKey", key)) {
			return false;
		} else if (!validator.check("labelValue", value)) {
			success = false;
		}

		JSONObject params = new JSONObject();
		try {
			params.put("key", key);
			params.put("value", value);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e("KTTagging", "", e);
			}
		}
		submitEvent(context, "label", params, false);
		return success;
	}

	/**
	 * 充值请求
	 * 
	 * @param context
	 *            上下文
	 * @param transactionId
	 *            充值交易id
	 * @param currencyType
	 *            充值货币类型
	 * @param currencyAmount
	 *            充值货币的数量
	 * @param iapId
	 *            游戏中游戏币的id
	 * @param iapAmount
	 *            游戏中游戏币的数量
	 * @param paymentType
	 *            充值渠道
	 * @return 是否成功
	 */
	public static boolean chargeRequest(Context context, String transactionId,
			String currencyType, double currencyAmount, String iapId,
			long iapAmount, String paymentType) {
		if (!isEnabled()) {
			return false;
		}
		// Currency type, order id and amount must pass or nothing is sent; payment channel and
		// product id failures only make the return false, and iapAmount is not checked.
		boolean success = true;
		if (!validator.check("currencyType", currencyType)) {
			return false;
		}
		if (!validator.check("orderId", transactionId)) {
			return false;
		}
		if (!validator.check("paymentChannel", paymentType)) {
			success = false;
		}
		if (!validator.check("currencyAmount", currencyAmount)) {
			return false;
		}
		if (!validator.check("productId", iapId)) {
			success = false;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("order_id", transactionId);
			params.put("currency_type", currencyType);
			params.put("currency_amount", currencyAmount);
			params.put("iap_type", iapId);
			params.put("iap_amount", iapAmount);
			params.put("source", paymentType);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e("KTTagging", "", e);
			}
		}
		submitEvent(context, "charge_request", params, true);
		return success;
	}

	/**
	 * Code 800001 drops the batch; any other code, including the 1, 2 and 3 that sendEvents passes
	 * itself, writes the batch to the cache file under the class lock.
	 */
	private static void handleSendFailure(Context context,
			Vector<TaggingEvent> pendingEvents, int code) {
		if (code != 800001) {
			synchronized (Tagging.class) {
				saveToFile(context, pendingEvents);
			}
		}
	}

	/**
	 * 充值成功
	 * 
	 * @param context
	 *            上下文
	 * @param transactionId
	 *            交易id
	 * @return 是否成功
	 */
	public static boolean chargeSuccess(Context context, String transactionId) {
		// Sends only when enabled and the order id is non-empty and passes the check; otherwise it
		// returns false with no event.
		boolean success = false;
		if (isEnabled() && !TextUtils.isEmpty(transactionId)
				&& validator.check("orderId", transactionId)) {
			success = true;
			JSONObject params = new JSONObject();
			try {
				params.put("order_id", transactionId);
			} catch (JSONException e) {
				if (debug) {
					KTLog.e("KTTagging", "", e);
				}
			}
			submitEvent(context, "charge_success", params, true);
		}
		return success;
	}

	/**
	 * Overwrites the cache file with an event count followed by each event's JSON in modified
	 * UTF-8, then inverts every byte. The batch already holds any earlier file content, since
	 * sendEvents merged it. A string over 65,535 encoded bytes makes writeUTF throw, and the catch
	 * returns false.
	 */
	private static boolean saveToFile(Context context,
			Vector<TaggingEvent> events) {
		if (events != null && !events.isEmpty()) {
			// Keeps at most maxEvents, dropping the oldest first.
			events = trimEvents(context, events);
			try {
				ByteArrayOutputStream baos;
				baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				int size = events.size();
				dos.writeInt(size); // 事件总数
				for (int i = 0; i < size; ++i) {
					TaggingEvent event = events.get(i);
					dos.writeUTF(event.toJson().toString()); // 分别写入事件
				}
				byte[] bytes = baos.toByteArray();
				// Flipping every bit is its own inverse, so loadFromFile restores the bytes with
				// the same method; e.g. 0x12 becomes 0xED and back.
				bytes = invert(bytes);

				FileOutputStream fos;
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(bytes);
				fos.flush();
				fos.close();
				return true;
			} catch (Exception e) {
				KTLog.d("KTTagging", "", e);
			}
		}
		return false;
	}

	private static final byte[] invert(byte[] src) {
		int len = src.length;
		byte[] dst = new byte[len];
		for (int i = 0; i < len; i++) {
			dst[i] = (byte) (~src[i]);
		}
		return dst;
	}

	/**
	 * Returns null when the file is missing or cannot be read or parsed, and in those cases the
	 * file stays; on success it deletes the file, so those events then exist only in the returned
	 * list until sent or saved again.
	 */
	private static List<TaggingEvent> loadFromFile(Context context) {
		File file = new File(context.getFilesDir() + File.separator + fileName);
		if (!file.exists()) {
			return null;
		}

		List<TaggingEvent> list = null;
		try {
			FileInputStream fis = context.openFileInput(fileName);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			bytes = invert(bytes);

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					bytes));
			// Reads the count and then that many strings, matching the layout saveToFile writes.
			int size = dis.readInt();
			list = new ArrayList<TaggingEvent>();
			for (int i = 0; i < size; ++i) {
				String data = dis.readUTF();
				TaggingEvent event = new TaggingEvent();
				event.parseJson(data);
				list.add(event);
			}
			fis.close();
			file.delete();
		} catch (Exception e) {
			KTLog.d("KTTagging", "", e);
			list = null;
		}

		return list;
	}

	private static void sendEvents(final Context context,
			final Vector<TaggingEvent> pendingEvents) {
		final Vector<TaggingEvent> events = new Vector<TaggingEvent>(); // 要发送的事件
		try {
			List<TaggingEvent> list;
			// Loads under the class lock so it cannot interleave with a save from another batch's
			// failure callback.
			synchronized (Tagging.class) {
				list = loadFromFile(context);
			}
			if (list != null) {
				events.addAll(list);
			}
			if (pendingEvents.size() > 0) {
				events.addAll(pendingEvents);
			}

			// An empty batch must still clear sending, or the next queued task would wait forever.
			if (events.isEmpty()) { // 没事件还发送什么
				sending = false;
				return;
			}

			// Offline batches are saved with code 1 and retried with the next send.
			if (!SysUtils.isNetworkAvailable(context)) {
				handleSendFailure(context, events, 1);
				sending = false;
				return;
			}

			SharedPreferences prefs = PreferenceUtil.getPreferences(context);
			// Both ids are required; without them the batch is saved with code 3 until applyConfig
			// has obtained them.
			if (prefs.contains("tagging_device_id")
					&& prefs.contains("tagging_account_id")) { // 必须两者都在
				String deviceId = prefs.getString("tagging_device_id", "");
				String accountId = prefs.getString("tagging_account_id",
						"");

				// Each event becomes an object with action, timestamp in seconds and params.
				JSONArray events2d = new JSONArray();
				for (TaggingEvent event : events) {
					JSONObject eventObj = new JSONObject();
					eventObj.put("action", event.action);
					eventObj.put("timestamp", event.timestamp);
					eventObj.put("params", event.params);
					events2d.put(eventObj);
				}

				String data = events2d.toString();
				if (debug) {
					KTLog.i("KTTagging", data);
				}
			
				StartupApi.submitAccount(deviceId, accountId,
						SysUtils.getVersionName(context), events2d,
						new KTNetRequestListener() {
							@Override
							public void onNetRequestComplete(
									KTNetRequest request, boolean success,
									Object out, Object error) {
								// A body with code 0 clears the cache file, and any other code
								// goes to handleSendFailure. With no body, a null error is handled
								// like offline (code 1), an error with a code passes that code on,
								// and an error without one drops the batch.
								if (out != null) {
									JSONObject json = (JSONObject) out;
									try {
										int code = json.getInt("code");
										// 请求失败时，需要把发过的数据缓存下来
										if (code == 0) {
											deleteCacheFile(context);
										} else {
											handleSendFailure(context, events,
													code);
										}
									} catch (Exception e) {
										if (debug) {
											KTLog.e("KTTagging", "", e);
										}
									}
								} else {
									JSONObject errorObj = (JSONObject) error;
									if (errorObj == null) { // no answer: kept like an offline batch
										handleSendFailure(context, events, 1);
									} else {
										try {
											if (errorObj.has("code")) {
												int code = errorObj
														.getInt("code");
												handleSendFailure(context,
														events, code);
											}
										} catch (Exception e) {
											if (debug) {
												KTLog.e("KTTagging", "", e);
											}
										}
									}
								}
								// Cleared only here, so the next queued task waits for this
								// network round trip.
								sending = false;
							}
						});
			} else {
				handleSendFailure(context, events, 3);
				sending = false;
			}
		} catch (Exception e) {
			if (debug) {
				KTLog.e("KTTagging", "", e);
			}
			// Any exception while building or starting the request saves the batch with code 2.
			handleSendFailure(context, events, 2);
			sending = false;
		}
	}

	/**
	 * 丢弃多余的数据
	 * */
	private static Vector<TaggingEvent> trimEvents(Context context,
			Vector<TaggingEvent> events) {
		if (events == null) {
			return null;
		}
		if (events.size() > config.maxEvents) {
			while (events.size() > config.maxEvents) {
				for (int i = 0; i < config.trimCount; ++i) {
					events.remove(0);
				}
			}
		}
		return events;
	}

	private static boolean isEnabled() {
		return config != null && config.enabled;
	}

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getExecutor() {
		if (executor == null) {
			executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(100));
			if (android.os.Build.VERSION.SDK_INT > 8) {
				executor.allowCoreThreadTimeOut(true);
			}
			executor.setThreadFactory(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "Tagging");
				}
			});
		}
		return executor;
	}

	private static void deleteCacheFile(Context context) {
		File file = new File(context.getFilesDir() + File.separator + fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * The first call creates the lastSendTime timer and returns true. Later calls return true
	 * after more than 40 s, or when pendingEvents, which already holds the new event, exceeds
	 * batchSize, so the 31st event triggers a send.
	 */
	private static boolean shouldSend() {
		boolean submit = false;
		boolean submitByInterval = false;
		UsageTimer timer = null;
		if (timers.containsKey("lastSendTime")) {
			timer = timers.get("lastSendTime");
			submitByInterval = (timer.elapsedMillis() > sendInterval);
		} else {
			timer = new UsageTimer();
			timers.put("lastSendTime", timer);
			submitByInterval = true;
		}

		if (submitByInterval) {
			// Only time-based sends restart the interval; a send triggered by batch size leaves it
			// running.
			timer.startTime = System.currentTimeMillis();
		}
		submit = submitByInterval
				|| (pendingEvents != null && pendingEvents.size() > config.batchSize);
		return submit;
	}

	/**
	 * Reports seconds since the usage timer's startTime, which init restarts; this does not
	 * restart it, so a second call without init reports the longer time since init. Afterwards it
	 * saves every timer so totals persist.
	 */
	public static void flushUsage(Context context) {
		UsageTimer usageTimer;
		if (timers.containsKey("usage")) {
			usageTimer = timers.get("usage");
		} else { // 使用计时器
			usageTimer = new UsageTimer(); // 以开始为准重开一份timer！
			timers.put("usage", usageTimer);
		}

		long elapsedSeconds = usageTimer.elapsedMillis() / 1000;
		if (elapsedSeconds < 1) { // 至少为1，否则填充是0
			elapsedSeconds = 1;
		}
		// Durations above 86399 seconds are not reported, though timers are still saved below.
		final int maxUsageTime = 86399;
		if (elapsedSeconds <= maxUsageTime) {
			reportUsage(context, elapsedSeconds);
		}

		Iterator iter = timers.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			timers.get(key).save();
		}
	}
}

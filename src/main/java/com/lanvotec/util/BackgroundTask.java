package com.lanvotec.util;

/**
 * A task that does its work from onExecute() and ends with postResult: code 2 delivers
 * onComplete, code 3 onError, both on the main thread through the Helper it was started with.
 */
public abstract class BackgroundTask {

	public static final int RESULT_COMPLETE = 2;
	public static final int RESULT_ERROR = 3;

	/** Names the kind of task in the log. */
	public String category;
	/** The helper that delivers the result; subclasses clear it once they are done. */
	protected Helper listener;

	public void start(Helper helper) {
		listener = helper;
		KTLog.d("BackgroundTask", "start " + category);
		onExecute();
	}

	protected void postResult(int code, Object result) {
		Helper helper = listener;
		if (helper != null) {
			helper.obtainMessage(code, new Object[]{this, result}).sendToTarget();
		}
	}

	void deliver(int code, Object result) {
		if (code == RESULT_COMPLETE) {
			onComplete(result);
		} else if (code == RESULT_ERROR) {
			onError(result);
		}
	}

	protected void onExecute() {
	}

	protected void onComplete(Object result) {
		KTLog.d("BackgroundTask", "complete " + category);
	}

	protected void onError(Object error) {
		KTLog.d("BackgroundTask", "error " + category + ": " + error);
	}
}

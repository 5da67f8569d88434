/*
 * Base class for a page that LoginDialogBuilder drives through the package-private attach, resume,
 * pause and destroy; subclasses override the empty hooks. The flags make these calls idempotent:
 * onResume runs only when the page is neither resumed nor destroyed, onPause runs only when it is
 * resumed, and destroy runs once and pauses first. The view is built on the first attach and then
 * kept.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;

/**
 * A page shown by a {@link LoginDialogBuilder}. The builder creates its view, attaches it,
 * resumes and pauses it while other pages cover it, and destroys it when it is removed.
 */
public abstract class Controller {
	private Context context;
	private View view;
	private LoginDialogBuilder navigator;
	private boolean attached;
	private boolean resumed;
	private boolean destroyed;

	public Controller(Context context) {
		this.context = context;
	}

	/**
	 * Returns null by default; the builder then has no view to add or show for the page, but the
	 * page's lifecycle still runs.
	 */
	protected View createView(Context context) {
		return null;
	}

	protected void onViewCreated(Context context, View view) {
	}

	public void onAttach(Context context) {
	}

	public void onResume(Context context) {
	}

	public void onPause(Context context) {
	}

	public void onDestroy(Context context) {
	}

	/**
	 * Back key while this page is on top: by default the page leaves its builder.
	 */
	public void onBackPressed(Context context) {
		if (navigator != null) {
			navigator.close(context, this);
		}
	}

	/**
	 * Reloads the page's data (asked through its builder's refresh).
	 */
	public void refresh() {
	}

	/**
	 * Called when another page covers this one.
	 */
	public void cancelRequests() {
	}

	public Context getContext() {
		return context;
	}

	public View getContentView() {
		return view;
	}

	public LoginDialogBuilder getDefaultNavigator() {
		return navigator;
	}

	public boolean isDetached() {
		return !attached;
	}

	public boolean isInBackground() {
		return !resumed;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	// ---- driven by LoginDialogBuilder ----

	View attach(Context context, LoginDialogBuilder builder) {
		navigator = builder;
		attached = true;
		// Only the first attach builds the view. Later attaches reuse it and still run onAttach.
		if (view == null) {
			view = createView(context);
			onViewCreated(context, view);
		}
		onAttach(context);
		return view;
	}

	void resume(Context context) {
		if (!resumed && !destroyed) {
			resumed = true;
			onResume(context);
		}
	}

	void pause(Context context, boolean covered) {
		if (resumed) {
			resumed = false;
			onPause(context);
			// Requests are cancelled only when another page covers this one; destroy pauses with
			// covered false, so it skips cancelRequests.
			if (covered) {
				cancelRequests();
			}
		}
	}

	void destroy(Context context) {
		if (!destroyed) {
			pause(context, false);
			onDestroy(context);
			// Set after onDestroy, so the hook runs while isDestroyed is still false; after this
			// point resume does nothing.
			destroyed = true;
			attached = false;
		}
	}
}

/*
 * Builds a full-screen Dialog whose root FrameLayout stacks the navigator's page, a translucent
 * mask and a centred 96 dp volume view. It then starts a ChatController for the game code inside
 * the navigator. Static fields hold the one open window. open always closes the previous window
 * first, and dismiss clears all three fields together.
 */
package com.elmetia.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvotec.util.SysUtils;
import com.elmetia.chat.session.ChatController;
import com.elmetia.core.AppContext;
import com.elmetia.res.ids.IdRes;
import com.elmetia.widget.ChatVolumeView;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.HashMap;

/**
 * The in-game group chat: a full-screen window over the game holding the group conversation
 * (ChatController in game-code mode) and the recording overlay (volume_mask, volume_layout,
 * volume_view) that the conversation looks up in panelView.
 */
public class ChatPanel {
	/** The window's root view while it is open, else null. */
	public static View panelView;
	private static Dialog dialog;
	private static LoginDialogBuilder navigator;

	/**
	 * Opens the chat of the game's group code (its chat group is looked up by the conversation).
	 * Callable from any thread (the game calls from its own); the window opens on the main thread.
	 */
	public static void show(final String gameCode) {
		// Dialogs and views must be created on the main thread, so the work is posted to the main
		// looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				open(gameCode);
			}
		});
	}

	private static void open(String gameCode) {
		final Context context = AppContext.getContext();
		// Closes any window still open, so only one exists at a time.
		dismiss();
		navigator = new LoginDialogBuilder(context);
		FrameLayout root = new FrameLayout(context);
		root.addView(navigator.getView());
		View mask = new View(context);
		mask.setId(IdRes.volume_mask);
		mask.setBackgroundColor(0x66000000);
		// The mask and the volume layout start as GONE, taking no space until they are shown.
		mask.setVisibility(View.GONE);
		root.addView(mask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout volumeLayout = new LinearLayout(context);
		volumeLayout.setId(IdRes.volume_layout);
		volumeLayout.setVisibility(View.GONE);
		ChatVolumeView volumeView = new ChatVolumeView(context);
		volumeView.setId(IdRes.volume_view);
		// 96 dp converted to pixels for this screen's density.
		int size = SysUtils.dip2px(context, 96);
		volumeLayout.addView(volumeView, new LinearLayout.LayoutParams(size, size));
		root.addView(volumeLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Set before the dialog is shown and the controller is set up, so the conversation can
		// already reach the overlay views when it starts.
		panelView = root;
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
			@Override
			public void onBackPressed() {
				// Back is handed to the navigator and does not close the dialog by itself.
				navigator.goBack(getContext());
			}
		};
		dialog.setContentView(root);
		dialog.show();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("chatType", 2);
		params.put("gameCode", gameCode);
		navigator.setup(context, new ChatController(context, null, params), null, null);
	}

	/** Closes the window, destroying the conversation. */
	public static void dismiss() {
		if (dialog != null) {
			// The conversation is torn down first, then the window closes. All three fields are
			// cleared so that a later show starts fresh.
			navigator.destroy(dialog.getContext());
			dialog.dismiss();
			dialog = null;
			navigator = null;
			panelView = null;
		}
	}
}

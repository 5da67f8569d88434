/*
 * Dialog subclass that acts as the PanelManager's dialog host for a panel. The constructor strips
 * the window title and background, makes the dialog non-cancelable and registers it with
 * PanelManager. setContent stacks the caller's view under a hidden loading overlay, reset shows
 * the content again and hides the loading views, and dismiss unregisters the host before closing.
 */
package com.elmetia.core.page;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.lanvotec.util.LoadingIndicator;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;

/**
 * Undecorated, non-cancelable dialog that wraps panel content with a hidden loading overlay and
 * registers itself as the PanelManager dialog host.
 */
public abstract class BaseDialog extends Dialog implements DialogHost {
    
	/**
	 * Static, so shared by every instance; nothing in this class assigns them, and reset only
	 * touches them when non-null.
	 */
	private static Animation mProgressAnimation;
	private static LoadingIndicator mLoadingDrawable;

	public BaseDialog(Context context) {
        super(context);
        Window window = getWindow();
        // requestFeature must run before any content is set, which is why it is in the
        // constructor; Android throws if a feature is requested after content exists.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so only the panel's own views are visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setCancelable(false);
        PanelManager.setDialogHost(this);
    }
    
    public void reset() {
        if (mProgressAnimation != null) {
            mProgressAnimation.cancel();
        }

        // Requires views with these three ids inside the content installed by setContent,
        // otherwise findViewById returns null here.
        findViewById(IdRes.contentView).setVisibility(View.VISIBLE);
        findViewById(IdRes.loadingView).setVisibility(View.GONE);
        findViewById(IdRes.loadingBackground).setVisibility(View.GONE);
        if (mLoadingDrawable != null && mLoadingDrawable.isRunning()) {
            mLoadingDrawable.stop();
        }
    }
    
    @Override
    public void setContent(View customView) {
        FrameLayout rootContainer = new FrameLayout(getContext());
        rootContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootContainer.addView(customView);
        
        View loadingView = getLayoutInflater().inflate(LayoutIds.loadingOverlay, null);
        loadingView.setVisibility(View.GONE);
        // Added after customView, so the overlay draws on top of the content in the FrameLayout.
        rootContainer.addView(loadingView);
        
        this.setContentView(rootContainer);
    }
    
    @Override
    public void dismiss() {
        // The host is cleared before super.dismiss, so PanelManager never holds a dismissed
        // dialog.
        PanelManager.setDialogHost((DialogHost)null);
        super.dismiss();
    }
}

/*
 * Opens the redeem-code flow in a popup on top of the app. show runs only when the feature switch
 * allows it and no popup is showing. It posts a DialogConfig to a main-looper handler, which calls
 * showDialog, and registers an observer that dismisses on "kt.dismiss". showDialog sizes the
 * panel, sets up the shared LoginDialogBuilder with RedeemCodeController as its first page, and
 * places the builder's view inside a PopupDialog. dismiss removes the observer, destroys the
 * builder, closes the popup and nulls the builder, so the next show builds a new one.
 */
package com.elmetia.u.redeemui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.IntegerIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class LoginDialogManager {
    private static LoginDialogBuilder sharedLoginDialog;
    
    static public interface CloseListener {
  	  public void onClose();
    }
    
    /**
     * Synchronized so that concurrent first calls create only one builder.
     */
    public static synchronized LoginDialogBuilder getSharedDialog() {
        if (sharedLoginDialog == null) {
            // Back on the last page empties the builder; the popup then closes with it.
            sharedLoginDialog = new LoginDialogBuilder(AppContext.getContext()) {
                @Override
                public void onClose(Context context) {
                    dismiss();
                }
            };
        }
        
        return sharedLoginDialog;
    }
    
    /**
     * Set by showDialog and cleared by PopupDialog on close or detach. show checks it so that a
     * second popup is not stacked on a visible one.
     */
    static PopupDialog currentDialog;
	/**
	 * Replaced on every show that opens a popup, so dismiss removes only the most recent observer.
	 */
	static Observer dismissObserver;
    
    public static void show(int source) {
    	if (FeatureSwitch.isAvailable()) {    		
    		if (null == currentDialog || !currentDialog.isShowing()) {
    			DialogConfig config = new DialogConfig();
    			config.closable = true;
    			config.modal = false;
    			config.source = source;
    			
    			Handler handler = createHandler();
    			// showDialog builds views, so it is routed through the main looper even when show
    			// is called from another thread.
    			handler.sendMessage(handler.obtainMessage(1, config));
    			dismissObserver = new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						if (data == null) {
							return;
						}
						if (data instanceof EventMessage) {
							EventMessage message = (EventMessage) data;
							String key = message.name;
							if("kt.dismiss".equals(key)){
								dismiss();
							}
						}
					}
            	};
            	NotificationCenter.addObserver(dismissObserver, "kt.dismiss");
    		}
    	}
    }

    public static void showDialog(final DialogConfig config) {
    	final Context context = AppContext.getContext();
    	Resources res = context.getResources();
    	// The float cast avoids integer division: resource values 3 and 4 give a scale of 0.75,
    	// not 0.
    	PanelLayout.scale = res.getInteger(IntegerIds.f)/(float)res.getInteger(IntegerIds.g);
    	PanelLayout.margin = res.getDimensionPixelSize(DimenIds.gX);
    	PanelLayout.showExtra = false;
    	PanelLayout.layout(context);
    	int windowWidth = PanelLayout.panelRect.width();
    	int windowHeight = PanelLayout.panelRect.height();
    	LoginDialogBuilder dialogFactory = getSharedDialog();
    	CloseListener listener = new CloseListener() {
         	@Override
         	public void onClose() {
         		LoginDialogManager.dismiss();
         	}
    	};
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The same map travels to RedeemCodeController and then to RedemptionResultController,
		// which closes the popup through this listener.
		params.put("closedialog", listener);
		RedeemCodeController mainPage = new RedeemCodeController(context, null, params);
	
		currentDialog = new PopupDialog(context, dialogFactory);
		dialogFactory.setup(context, mainPage, null, null);
        currentDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Stored on the config, which the close handler below also reads.
        config.dialog = currentDialog;
        ViewGroup rootView = (ViewGroup)((Activity)context).getLayoutInflater().inflate(LayoutIds.bl, null);
        currentDialog.setContent(rootView);
        
        View closerView = rootView.findViewById(IdRes.ij);
        currentDialog.show();
        ViewGroup contentFrame = (ViewGroup) rootView.findViewById(IdRes.im);
        
        // Detach the shared view from any previous parent before reusing it
        ViewGroup parent = ((ViewGroup)dialogFactory.getView().getParent());
        // The builder is shared across shows, so its view can still sit in an earlier popup's
        // frame, and addView throws if a view already has a parent.
        if (null != parent && -1 != parent.indexOfChild(dialogFactory.getView())) {
        	parent.removeView(dialogFactory.getView());
        }
        
        contentFrame.addView(dialogFactory.getView());
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        // The root takes the panel size computed by PanelLayout.layout above.
        layoutParams.width = windowWidth;
        layoutParams.height = windowHeight;
        rootView.setLayoutParams(layoutParams);
        if (config.closable) {
	        closerView.setOnClickListener(new ThrottledClickListener() {
					
					@Override
					public void onThrottledClick(View v) {
						// Closing by hand also reports a failed login with a "Cancelled" error
						// when a login listener is set.
						dismiss();
						if (config.loginListener != null) {
							KTError error = new KTError("Cancelled", "Cancelled", "Cancelled");
							config.loginListener.onLoginResult(false, null, error);
						}
					}
			});
        } else {
        	closerView.setVisibility(View.GONE);
        }
	}
    
  	/**
  	 * Order matters: the builder is destroyed, then the popup is closed, which clears
  	 * currentDialog, and only then is the builder reference dropped.
  	 */
  	public static void dismissSharedDialog() {
  		if (null != sharedLoginDialog) {
  			sharedLoginDialog.destroy(AppContext.getContext());
  		}
		if (null != currentDialog) {
			currentDialog.close(AppContext.getContext());
		}
		sharedLoginDialog = null;
	}
	
	public static void dismiss() {
		NotificationCenter.removeObserver(dismissObserver);
		dismissSharedDialog();
	}

	private static Handler createHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				showDialog((DialogConfig) msg.obj);
				// Returning false lets the Handler's own handleMessage run too; that method does
				// nothing here.
				return false;
			}
		});
	}
}

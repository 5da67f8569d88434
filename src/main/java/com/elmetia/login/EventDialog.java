/*
 * A dialog that keeps LoginManager.loginDialog in step with its own lifetime and can be closed
 * from elsewhere through a notification. Starting in onCreate it observes "kt.dismiss" and closes
 * itself when that message arrives. Closing, dismissing and detaching each clear
 * LoginManager.loginDialog, and detaching also posts "kt.login.dismiss" for other observers. A
 * back press goes to the LoginDialogBuilder host instead of dismissing the dialog directly.
 */
package com.elmetia.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.page.BaseDialog;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.Observable;
import java.util.Observer;

public class EventDialog extends BaseDialog implements Observer{
	private LoginDialogBuilder host;
	public EventDialog(Context context,LoginDialogBuilder loginDialogBuilder) {
		super(context);
		this.host = loginDialogBuilder;
	}

	@Override
	public void onBackPressed() {
		this.host.goBack(this.getContext());
	}

	@Override
	public void close(Context context) {
		// Dismissing detaches the window, which posts "kt.login.dismiss".
		NotificationCenter.removeObserver(this);
		LoginManager.loginDialog = null;
		dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationCenter.addObserver(this, "kt.dismiss");
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				LoginManager.loginDialog = null;
			}
		});
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LoginManager.loginDialog = null;
		NotificationCenter.postNotification("kt.login.dismiss");
	}

	@Override
	public void update(Observable observable, Object object) {
		// Ignores any payload that is not an EventMessage; a null payload also fails the
		// instanceof test.
		if(object == null || !(object instanceof EventMessage)){
			return;
		}
		EventMessage kNotification = (EventMessage)object;
		if(kNotification.matches("kt.dismiss")){
			NotificationCenter.removeObserver(this);
			// close does not use its context argument, so passing null is acceptable.
			this.close(null);
		}
	}

}

/*
 * Window lifecycle host whose onStart creates a HotPageFragment with the application context and
 * shows it with null extra arguments.
 */
package com.elmetia.hotpage;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.WindowLifecycle;
import com.elmetia.widget.LoginDialogBuilder;

public class HotPageHost extends WindowLifecycle {

	public HotPageHost(LoginDialogBuilder builder) {
		super(builder);
	}

	@Override
	protected void onStart() {
		HotPageFragment fragment = new HotPageFragment(AppContext.getContext());
		show(fragment, null, null);
	}
	
}

/*
 * First page of the redeem popup. The submit button is enabled only while the code field passes
 * the default filter. Pressing it checks the code with RedeemApi.checkRedeemCode. A successful
 * result is posted to this page's handler, which adds it to params as "models" and opens
 * RedemptionResultController with the same map, so the "closedialog" listener carries over. A
 * failure shows the error description as a toast.
 */
package com.elmetia.u.redeemui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.DialogViews;
import com.elmetia.form.FilterFactory;
import com.elmetia.form.TextFieldValidator;
import com.elmetia.form.ViewEnabler;
import com.elmetia.open.KTError;
import com.elmetia.pagination.GameRewardsPagination;
import com.elmetia.u.redeemapi.RedeemApi;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;

import java.util.HashMap;

public class RedeemCodeController extends BaseViewController {
	private EditText codeInput;
	private ViewEnabler submitButtonHelper;
	/**
	 * Supplied by LoginDialogManager with "closedialog". handleMessage writes into it, and that
	 * same map is handed on to the next page.
	 */
	private HashMap<String, Object> params;

	public RedeemCodeController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context);
		this.params = params;
	}

	/**
	 * findViews must run first because the validator in setupSubmit wraps codeInput.
	 */
	private void bindViews(View view) {
		findViews(view);
    	setupSubmit(view);
	}

    private void setupSubmit(View view) {
    	submitButtonHelper = new ViewEnabler(view.findViewById(IdRes.fn));
    	TextFieldValidator validator = new TextFieldValidator(codeInput);
    	validator.addValidator(FilterFactory.createDefault());
    	submitButtonHelper.addGroup(validator);
    	// Applies validation once, so the button state matches the initial text before any edit.
    	submitButtonHelper.refresh();
    }

	private void findViews(View v) {
		codeInput = (EditText) v.findViewById(IdRes.fo);
	}
	
	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.title = getActivityContext().getResources().getString(StringIds.et);
		return DialogViews.buildView(context, this, options);
	}
	
	@Override
    protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		View view = contentView;
		bindViews(view);
		showContent();
	}

	@Override
	public void onButtonClick(View v) {
		Activity activity = (Activity) getActivityContext();
		if (v.getId() == IdRes.fn) {
			dismissKeyboard();
			scheduleLoadingDefault();
			addRequestTag(RedeemApi.checkRedeemCode(codeInput.getText().toString(), new KTNetRequestListener(){

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean bSuccess, Object data, Object userData) {
					cancelLoading();
					if (bSuccess) {
						GameRewardsPagination pg = (GameRewardsPagination) data;
						Message msg = new Message();
						msg.what = 0;
						msg.obj = pg;
						// Passed on as message 0 so the next page is opened from handleMessage
						// rather than inside the network callback.
						getHandler().sendMessage(msg);
					} else {
						KTError error = (KTError) userData;
						StringUtils.showToast(error.description);
					}
				}
				
			}));
		} 
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { IdRes.fn };
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.aS;
	}

	@Override
	public void onResume(Context context) {
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// A second successful check overwrites the earlier "models" entry in the shared map.
			params.put("models", msg.obj);
			openController(new RedemptionResultController(getActivityContext(), null, params));
			break;
		}
		return super.handleMessage(msg);
	}
}

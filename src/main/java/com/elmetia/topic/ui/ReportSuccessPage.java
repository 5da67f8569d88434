/*
 * Shows a confirmation after a report is sent, with a titled header and a single button. Clicking
 * that button calls enterPage, and back presses are swallowed, so this code offers only the button
 * as a way on.
 */
package com.elmetia.topic.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;

/**
 * 举报成功页。<br>
 *
 */
public class ReportSuccessPage extends BaseViewController {

    public ReportSuccessPage(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.title = context.getString(StringIds.KTPStringIdReportSuccess);
        return DialogViews.buildView(context, this, dialogOptions);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        setupView(view);
        showContent();
    }

    /**
     * Empty hook; onViewCreated calls it before showContent, and the layout needs no binding.
     */
    public void setupView(View view) {
    }

    @Override
    public void onButtonClick(View v) {
        // Only this id is returned from getClickableIds, so it is the only click that needs
        // handling.
        if (v.getId() == IdRes.KKSID_BTN_REPORT_SUCCESS) {
            enterPage(getActivityContext());
        }
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { IdRes.KKSID_BTN_REPORT_SUCCESS };
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.reportSuccessPage;
    }

    /**
     * Empty and without a super call, so the back key does nothing on this page.
     */
    @Override
    public void onBackPressed(Context context) {
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

}

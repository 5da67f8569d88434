/*
 * Lets the user pick one report reason and send it for a topic or a topic reply, then shows
 * ReportSuccessPage in place of this page when the send succeeds. The constructor reads the target
 * id and kind from params and takes the reason list from FeatureSwitch. onViewCreated builds one
 * checkable cell per reason, and each cell reports back through onItemAction, which stores the
 * pick in a static field and enables the submit button. onButtonClick sends the stored reason to
 * the endpoint that matches the kind, and onDestroy resets the static selection.
 */
package com.elmetia.topic.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.cell.CheckableItemCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FeatureSwitch.ReportType;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.community.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 举报页。<br>
 *
 */
public class ReportPage extends BaseViewController implements OnItemActionListener{
    private ListView listView;
    private long reportId;
    private String reportType;
    private ArrayList<ReportType> replyList;
    private FrameLayout submitContainer;
    
    /**
     * Static, so every instance shares the choice. It stays null until a cell reports action 2000,
     * and onDestroy resets it so a later page does not start with an old pick.
     */
    public static ReportType selectedReply;
    public static CheckBox selectionBox = null;

    /**
     * params must hold a Long under "reportId" and a String under "type". A missing reportId makes
     * the unboxing to long throw. replyList points at the FeatureSwitch list itself, and
     * setupReasonList loops over it, so that list must not be null.
     */
    public ReportPage(final Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        reportId = (Long) params.get("reportId");
        reportType = (String) params.get("type");
        replyList = FeatureSwitch.reportTypes;
    }

    private void setupReasonList() {
        listView = (ListView) getContentView().findViewById(IdRes.reportReasonList);
        submitContainer = (FrameLayout) getContentView().findViewById(IdRes.reportSubmitButton);
        // Submit starts disabled; only onItemAction enables it, once a non-null reason is picked.
        submitContainer.setEnabled(false);
        ArrayList<BaseCell> items = new ArrayList<BaseCell>();
        for (ReportType reply : replyList) {
            items.add(new CheckableItemCell(reply, this));
        }
        // With no reasons the list gets no adapter and stays empty.
        if (items.size() > 0) {
            ItemAdapter adapter = new ItemAdapter(getActivityContext(), listView, items);
            listView.setAdapter(adapter);
            
        }
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.title = context.getString(StringIds.KTPStringIdReportReason);
        dialogOptions.showBackButton = true;
        return DialogViews.buildView(context, this, dialogOptions);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        setupReasonList();
        showContent();
    }

    @Override
    public void onButtonClick(View v) {
        if (v.getId() == IdRes.reportSubmitButton) {
            // submit the report
            if (null == selectedReply) {
                return;
            } else {
                // Only "reportTopicReply" and "reportTopic" send a request. Any other type makes
                // the click do nothing, and a null type throws here. The two branches differ only
                // in the TopicApi call they make.
                if (reportType.equals("reportTopicReply")) {
                    // The loading view is shown before the request and cancelled first in the
                    // callback, whatever the outcome.
                    scheduleLoadingDefault();
                    addRequestTag(TopicApi.reportReply(reportId, selectedReply.type, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObj, Object userData) {
                            cancelLoading();
                            if (isSuccess) {
                                // On success the report-success page replaces this page. On
                                // failure userData is read as a KTError and its description is
                                // shown.
                                ReportSuccessPage p = new ReportSuccessPage(AppContext.getContext(), new Intent());
                                getDialogBuilder().replaceController(AppContext.getContext(), p, null, null);
                            } else {
                                KTError error = (KTError) userData;
                                StringUtils.showToast(error.description);
                            }
                        }
                    }));
                } else if (reportType.equals("reportTopic")) {
                    scheduleLoadingDefault();
                    // Sends the topic id with the type code of the chosen reason.
                    addRequestTag(TopicApi.reportTopic(reportId, selectedReply.type, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObj, Object userData) {
                            cancelLoading();
                            if (isSuccess) {
                                ReportSuccessPage p = new ReportSuccessPage(AppContext.getContext(), new Intent());
                                getDialogBuilder().replaceController(AppContext.getContext(), p, null, null);
                            } else {
                                KTError error = (KTError) userData;
                                StringUtils.showToast(error.description);
                            }
                        }
                    }));
                }
            }
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[] { IdRes.reportSubmitButton };
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.reportPage;
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        selectionBox = null;
        selectedReply = null;
    }

    @Override
    public void onItemAction(BaseCell item, int action, Object params) {
        // Only action 2000 is handled, and its params must then be the ReportType of the checked
        // cell. Every other action is ignored.
        switch (action) {
            case 2000:
                selectedReply = (ReportType) params;
                // A null pick turns submit off again.
                submitContainer.setEnabled(selectedReply != null);
                break;
        }
    }

}

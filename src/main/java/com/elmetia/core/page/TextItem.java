/*
 * A page controller that shows a piece of text under a header with a back button. The header title
 * comes from the content argument and the body from barTitle. It calls hidePanel with true when
 * resumed and with false when paused or destroyed; it has no clickable ids and ignores button
 * clicks.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.controller.BaseViewController;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;

public class TextItem extends BaseViewController {
    private String text;
    private String title;

    public TextItem(Context ctx, String barTitle , String content) {
        super(ctx, null);
        title = barTitle;
        text = content;
    }

    @Override
    protected View createHeaderView(Context iContext) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();

        options.title = text;
        options.showBackButton = true;

        return DialogViews.buildView(iContext, this, options);
    }


    @Override
    protected void onViewCreated(Context iContext, View iRootView) {
        super.onViewCreated(iContext, iRootView);

        TextView textView = (TextView) iRootView.findViewById(IdRes.content_text);
        textView.setText(title);
        showContent();
    }


    @Override
    public void onButtonClick(View btn) {

    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
       return LayoutIds.text_page;
    }

    @Override
    public void onDestroy(Context iContext) {
        title = null;
        // hidePanel runs before the superclass teardown here and in onPause, but after the
        // superclass call in onResume.
        PanelManager.hidePanel(iContext, false);
        super.onDestroy(iContext);
    }

    @Override
    public void onPause(Context iContext) {
        PanelManager.hidePanel(iContext, false);
        super.onPause(iContext);
    }

    @Override
    public void onResume(Context iContext) {
        super.onResume(iContext);
        PanelManager.hidePanel(iContext, true);
    }
}

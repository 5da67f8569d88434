/*
 * Panel page that lays out the configured topic categories in a line-wrapping layout and reports
 * the chosen one. When the view is created the first category is selected and announced through
 * "kt.selectedtag". A tap is matched back to a category from the button text and announced the
 * same way, and ComposePage takes the category id from that notification.
 */
package com.elmetia.topic.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FeatureSwitch.TopicCategory;
import com.elmetia.res.R;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;

public class TagPickerPage extends BaseViewController {

	KTLineWrapLayout tagLayout;
	private TopicCategory selectedTag;
	private View rootView;
	
	public TagPickerPage(Context context) {
		super(context);
	}

	private void bindTags(final View view, final boolean first) {

		// The view from the first call is kept and reused by later calls.
		if (rootView == null) {
			rootView = view;
		}

		tagLayout = (KTLineWrapLayout) rootView.findViewById(R.id.kantu_taglist);
		final ArrayList<TopicCategory> tags = FeatureSwitch.topicCategories;
		
		// With no categories nothing is announced and selectedTag stays null.
		if ( tags.size() > 0 ) {
			selectedTag = tags.get(0);
			EventMessage selectTagNotification = new EventMessage( "kt.selectedtag" );
			selectTagNotification.data = selectedTag;
			NotificationCenter.postNotification( selectTagNotification );
		}

        tagLayout.setItems( tags );
        tagLayout.setItemClickListener(new KTLineWrapLayout.ItemClickListener() {
                @Override
                public void onItemClick(View button, TopicCategory tag) {
                    // Example: button text "Game News" with tags "News" and "Game News" selects
                    // "Game News".
                    String text = ((TextView) button).getText().toString();
					int match = -1;
					for (int i=0; i<tags.size(); i++ ) {
						// Matches by suffix of the button text; when several tags match, the
						// longest name wins and only that tag is selected and announced.
						if ( text.endsWith(tags.get(i).name)
								&& (match < 0 || tags.get(i).name.length() > tags.get(match).name.length()) ) {
							match = i;
						}
					}
					// Text that ends with no tag name changes nothing.
					if ( match >= 0 ) {
						tagLayout.setSelectedIndex(match);
						selectedTag = tags.get(match);
						EventMessage selectTagNotification = new EventMessage( "kt.selectedtag" );
						selectTagNotification.data = selectedTag;
						NotificationCenter.postNotification( selectTagNotification );
					}
                }
        });
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		bindTags(contentView, true);

		showContent();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kantu_topic_tag_page;
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
}

/*
 * Runs the compose screen for a new topic (action 0) or a reply to a topic (action 1). A bottom
 * panel switches between a tag picker, an image picker and an emoji page. The constructor reads
 * the intent, subscribes to notifications and mounts the first panel page. Views are built in
 * setupViews only once the user is logged in, either at view creation or when "kt.login" arrives.
 * The panels report back through "kt.selectedtag" and "kt.selectedimage", which update the
 * category and re-run the send-button validator. submitPost packs the text, images and category
 * into a PostTask, then either closes the panel or calls enterPage.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.ActionTracker;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.EmojiPage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.form.TextFieldValidator;
import com.elmetia.form.ViewEnabler;
import com.elmetia.likes.AccountSettingsPage;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FeatureSwitch.TopicCategory;
import com.elmetia.model.ImageItem;
import com.elmetia.model.Topic;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.community.PostTask;
import com.elmetia.widget.KTLineWrapLayout;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class ComposePage extends BaseViewController {

	/**
	 * Bar under the input; its layout height and measured height are both subtracted when the
	 * input field is sized.
	 */
	private View bottomBar;
	/**
	 * Created in setupViews around the view with id 1 and given inputChecker as its group.
	 */
	private ViewEnabler inputGuard;
	/**
	 * Null until setupViews has run; onNotification re-runs it whenever an image selection is
	 * announced.
	 */
	private TextFieldValidator inputChecker;
	/**
	 * Holds the pages shown in the bottom panel; showExisting is tried first and a new page goes
	 * to showPage only when it returns false.
	 */
	private LoginDialogBuilder panelWidget;

	private EditText inputField;
	private ViewGroup contentContainer;
	/**
	 * Created in the constructor for a reply; for a new topic it stays null until the image picker
	 * is first built. The validator and submitPost both read null as no images.
	 */
	private ImagePickerController imagePage;
	
	/**
	 * Topic being replied to, taken from the "model" param for action 1; its topicId goes into the
	 * reply task.
	 */
	private Topic replyModel;
	
	/**
	 * Category id sent with a new topic: starts from the "category" extra, is replaced by each
	 * "kt.selectedtag" notification, and 0 means none chosen yet.
	 */
	private int tagId = 0;
	/**
	 * 0 composes a topic and 1 a reply; any other value mounts a null first page and submitPost
	 * sends nothing for it.
	 */
	public int action;
	
	/**
	 * When set, the image picker opens at setup and is told "isShareScreenshot".
	 */
	private boolean screenshot;
	/**
	 * Keeps the title bar, adds a close button for a new topic and, after sending, closes the
	 * panel instead of calling enterPage.
	 */
	private boolean standaloneMode;
	/**
	 * Passed to the image picker; cleared when the page must log in first.
	 */
	private boolean previewAnimation = true;

	private int orientation;
	/**
	 * Image path from the intent; if it is non-empty, the picker opens at setup and receives it as
	 * "imagePath".
	 */
	private String uiPath;
	/**
	 * Text placed in the input at setup when non-empty.
	 */
	private String uiDescription;

	/**
	 * When true, the layout listener treats any positive gap as the keyboard.
	 */
	private boolean keyboardShown;
	/**
	 * Input height saved before shrinking; 0 means not shrunk, so the listener shrinks at most
	 * once and restores only after a shrink.
	 */
	int savedPanelHeight;
	
	/**
	 * Stores the flag and adds layoutListener to the window's content view; onDestroy removes it.
	 */
	private void setListening(boolean listen){
		keyboardShown = listen;
		((Activity) getContext()).getWindow().findViewById(android.R.id.content)
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(layoutListener);
	}

	// Shrinks the input field while the soft keyboard is shown and restores it afterwards.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

        	// The visible frame's bottom is measured against the full display height, so diff is
        	// how much of the screen's bottom is covered.
        	int disHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        	Rect contentRect = new Rect();
        	((Activity) getContext()).getWindow().findViewById(android.R.id.content)
        				.getWindowVisibleDisplayFrame(contentRect);
        	int diff = disHeight - (contentRect.bottom);
        	ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
        	// While the keyboard flag is set any positive gap counts; otherwise the gap must
        	// exceed the panel area left over after the toolbar, bottom bar and input field.
        	int thresh = keyboardShown ? 0 : PanelLayout.panelRect.height()
        			- PanelLayout.toolbarRect.height() - params.height
        			- inputField.getHeight();
        	// Twice the panel top offset is subtracted, so a gap of 600 px with a top of 40 px
        	// leaves 520 px.
        	int max = (PanelLayout.panelRect.top << 1);
        	diff -= max;
        	// Shrink: content area height minus the covered gap minus the bar, e.g. content 900,
        	// gap 520, bar 80 gives an input of 300 px.
        	if ((diff > thresh) && savedPanelHeight == 0) {
				int newHeight = PanelLayout.contentRect.height() - diff
						- params.height;
				// Saved before resizing, so later layout passes see a non-zero value and skip the
				// shrink branch.
				savedPanelHeight = inputField.getHeight();
				inputField.setHeight(newHeight);
			} else if (contentRect.bottom == disHeight && savedPanelHeight != 0) {
				inputField.setHeight(savedPanelHeight);
				savedPanelHeight = 0;
			}
		}
    };

	public ComposePage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);

		// Read before the switch; it decides which panel page is mounted first and which extras
		// are read.
		action = intent.getIntExtra("action", 0);
		
		BaseViewController childPage = null;

		switch (action) {
		case 0:
			// Only the new-topic path reads the screenshot, path and standalone extras; a reply
			// keeps them at their defaults.
			if (intent != null) {
				uiDescription = intent.getStringExtra("ui-description");
				screenshot = intent.getBooleanExtra(
						"screenshot", false);
				uiPath = intent.getStringExtra("ui-path");
				standaloneMode = intent.getBooleanExtra(
						"standalone-mode", false);
				tagId = intent.getIntExtra("category", 0);
				NotificationCenter.addObserver(this, "kt.login");
			}
			childPage = new TagPickerPage(context);
			break;
		case 1:
			// params must hold the replied-to Topic under "model"; any other type fails the cast.
			replyModel = (Topic) params.get("model");
			imagePage = new ImagePickerController(context, null);
			childPage = imagePage;
			NotificationCenter.addObserver(this, "kt.login");
			break;
		default:
			break;
		}

		// A reply never reads the standalone extra, so it always hides the title bar.
		getOptionsCopy().hideTitleBar = !standaloneMode;
		// Both panel notifications are observed for every action; the "kt.login" observer is added
		// only for actions 0 and 1.
		NotificationCenter.addObserver(this, "kt.selectedimage");
		NotificationCenter.addObserver(this, "kt.selectedtag");

		panelWidget = new LoginDialogBuilder(context);
		panelWidget.showPage(context, childPage, null, null);
		registerPanel(panelWidget);
	}

	@Override
    public int[] getClickableIds() {
        return new int[] { R.id.kantu_select_tag, R.id.kantu_select_image, R.id.kantu_select_emotions };
    }

	@Override
    protected int getLayoutId() {
		return R.layout.kantu_topic_compose_page;
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();

		// Only a new topic in standalone mode shows the close button.
		if (this.action == 0) {
			options.showCloseButton = this.standaloneMode;
		}
		options.showBackButton = true;
		
		options.addItemWithId(R.drawable.kantu_compose, new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// The send tap is throttled, and an offline tap only shows a toast without calling
				// submitPost.
				if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
					StringUtils.showToast(R.string.kantu_network_exception);
				} else {
					submitPost();
				}
			}
		}, 1, false);

		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		
		// Without a login the preview animation is turned off and login starts; the views are then
		// built by the "kt.login" handler. The password is remembered unless the page is
		// standalone.
		if (!LoginManager.isLoggedIn()) {
			previewAnimation = false;
			LoginSession session = new LoginSession();
			session.rememberPassword = !standaloneMode;
			session.retryCount = 1;
			PageUtils.tryLogin(this, session);
		} else {
			setupViews(context, contentView);
		}
	}

	@Override
    public void onButtonClick(View view) {
        int clickedId = view.getId();
        // Each tab marks only its own button selected; this one hides the keyboard and reuses a
        // tag page already in the panel before creating one.
        if ( clickedId == R.id.kantu_select_tag ) {
            View container = getContentView();
            container.findViewById(R.id.kantu_select_tag).setSelected(true);
            container.findViewById(R.id.kantu_select_image).setSelected(false);
            container.findViewById(R.id.kantu_select_emotions).setSelected(false);

            KeyboardUtils.hideKeyboard( getContentView() );
            
            Class<? extends BaseViewController> definition = TagPickerPage.class;
            if (!panelWidget.showExisting(getContext(), definition, null, null)) {
				HashMap<String, Object> defaults = new HashMap<String, Object>();
				defaults.put("imagePath", uiPath);
				defaults.put("isShareScreenshot", screenshot);
				TagPickerPage instance = new TagPickerPage(getContext());
				panelWidget.showPage(getContext(), instance, null, null);
			}
        } else if ( clickedId == R.id.kantu_select_image ) {
        	showImagePicker();
        } else if ( clickedId == R.id.kantu_select_emotions ) {
        	View container = getContentView();
        	container.findViewById(R.id.kantu_select_emotions).setSelected(true);
        	container.findViewById(R.id.kantu_select_tag).setSelected(false);
        	container.findViewById(R.id.kantu_select_image).setSelected(false);
        	Class<? extends BaseViewController> definition = EmojiPage.class;

        	// The emoji page is handed inputField as its target, so setupViews must have run
        	// before this tab is used.
        	if (!panelWidget.showExisting(getContext(), definition, null, null)) {
        		EmojiPage instance = null;
        		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        			instance = new EmojiPage(
        					getContext(), inputField, 3, 9);
        		} else {
        			instance = new EmojiPage(
        					getContext(), inputField, 3, 9);
        		}
        		panelWidget.showPage(getContext(), instance, null, null);
        	}
        }
	}
	
	@Override
	public void onNotification(EventMessage notification) {
		if (notification.matches("kt.selectedimage")) {
			// A change in selected images can flip the send button, because the validator also
			// counts images.
			inputChecker.notifyListeners();
		} else if ( notification.matches( "kt.selectedtag")) {
			// data must be a TopicCategory; only its id is kept.
			TopicCategory tagItem = (TopicCategory)notification.data;
			tagId = tagItem.id;
		} else if (notification.matches("kt.login")) {
			// Builds the views once login finishes.
			setupViews(getContext(), getContentView());
		}
	}
	
	@Override
	public void onDestroy(Context context) {
		// Drops the reply topic and detaches the layout listener before the base teardown.
		replyModel = null;

		((Activity)getContext()).getWindow().findViewById(android.R.id.content)
			.getViewTreeObserver()
			.removeGlobalOnLayoutListener(layoutListener);
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	private void setupViews(Context context, View contentView) {
		contentContainer = (ViewGroup) contentView.findViewById(R.id.kantu_compose_content);
		// Emptied so the panel view added below is the container's only child.
		contentContainer.removeAllViews();
		
		inputField = (EditText) contentView.findViewById(R.id.kantu_topic_compose_input);
		String hint = context.getString(R.string.kantu_compose_hint);
		inputField.setHint(hint);
		// Line and length limits both use 1000, matching the counter below.
		inputField.setMaxLines(1000);
		
		bottomBar = contentView.findViewById(R.id.kantu_emotion_bar);

		orientation = getContext().getResources().getConfiguration().orientation;
		// Input fills the content area minus a padding dimension rounded to the nearest px and the
		// bar, e.g. 900 - 24 (from 24.4) - 80 = 796 px.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int padding = (int) (getContext().getResources().getDimension(R.dimen.kt_dialog_padding_land) + 0.5f);
			int newInputHeight = PanelLayout.contentRect.height() - padding
					- bottomBar.getHeight();
			inputField.setHeight(newInputHeight);
		} else {
			int padding = (int) (getContext().getResources().getDimension(R.dimen.kt_dialog_padding) + 0.5f);
			int newInputHeight = PanelLayout.contentRect.height() - padding
					- bottomBar.getHeight();
			inputField.setHeight(newInputHeight);
		}
		
		View panelContainer = panelWidget.getView();
		contentContainer.addView(panelContainer);

		if (!TextUtils.isEmpty(uiDescription)) {
			inputField.setText(uiDescription);
		}

		if (this.action == 0) {
			// A category picked in the list's menu stays and is shown picked; otherwise the tag
			// panel's default (the first tag), announced before this page could hear it.
			if (tagId == 0) {
				// With no categories configured the id stays 0.
				tagId = FeatureSwitch.topicCategories.isEmpty() ? 0 : FeatureSwitch.topicCategories.get(0).id;
			}
			// Marks the position whose id matches tagId in the tag list inside the panel view.
			for (int i = 0; i < FeatureSwitch.topicCategories.size(); i++) {
				if (FeatureSwitch.topicCategories.get(i).id == tagId) {
					((KTLineWrapLayout) panelContainer.findViewById(R.id.kantu_taglist)).setSelectedIndex(i);
				}
			}
			contentView.findViewById(R.id.kantu_select_tag).setSelected(true);
		} else if (this.action == 1) {
			contentView.findViewById(R.id.kantu_select_tag).setVisibility(View.GONE);
			View imageButton = contentView.findViewById(R.id.kantu_select_image);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageButton.getLayoutParams();
			params.leftMargin = SysUtils.dip2px(getContext(), 10);
			
			View emotionButton = contentView.findViewById(R.id.kantu_select_emotions);
			params = (ViewGroup.MarginLayoutParams) emotionButton.getLayoutParams();
			params.leftMargin = SysUtils.dip2px(getContext(), 52);
			imageButton.setSelected(true);
		}

		// A shared screenshot or a given image path opens the image picker straight away.
		if (!TextUtils.isEmpty(uiPath) || screenshot) {
			showImagePicker();
		}
		// Called with false, so the layout listener uses the panel-size threshold.
		setListening(false);

		inputGuard = new ViewEnabler(contentView.findViewById(1));
		inputChecker = new TextFieldValidator(inputField) {

			@Override
			public boolean isValid() {
				// Valid when the trimmed text is non-empty or any image is picked; "   " with no
				// image stays invalid, while "   " plus one image is valid.
				return !TextUtils.isEmpty(inputField.getText().toString().trim())
						|| !(imagePage == null || imagePage.getSelectedImages()
								.isEmpty());
			}
		};
		inputGuard.addGroup(inputChecker);
		inputGuard.refresh();

		final TextView counter = (TextView) contentView.findViewById(R.id.kantu_input_count);
		// Counter shows characters left and starts at the full 1000.
		counter.setText("1000");
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(1000);
		inputField.setFilters(filters);
		inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable str) {
				// Every text change is tracked with code 2 for a topic or 4 for a reply and posts
				// "kt.useraction".
				if (action == 0) {
					ActionTracker.track(2);
				} else if (action == 1) {
					ActionTracker.track(4);
				}
				NotificationCenter.postNotification("kt.useraction");
				// Colour follows the remainder: red at 0 or below, grey when the field is empty,
				// blue otherwise, e.g. 940 characters leave 60 in blue.
				int count = 1000 - str.length();
				if (count <= 0) {
					counter.setTextColor(0xffff0000);
				} else if (count == 1000) {
					counter.setTextColor(0xff888888);
				} else {
					counter.setTextColor(0xff29b6f6);
				}
				counter.setText(Integer.toString(count));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int after, int count) {
			}
		});

		TopicActions.clearShareActions();

		showContent();
	}

	/**
	 * Selects the image tab and hides the keyboard. A picker already in the panel is reused.
	 * Otherwise a new one gets the path, animation and screenshot flags and becomes imagePage, so
	 * the validator and submitPost see its selection.
	 */
	private void showImagePicker() {
		View contentView = getContentView();
		contentView.findViewById(R.id.kantu_select_image).setSelected(true);
		contentView.findViewById(R.id.kantu_select_tag).setSelected(false);
		contentView.findViewById(R.id.kantu_select_emotions).setSelected(false);

		KeyboardUtils.hideKeyboard(getContentView());

		Class<? extends BaseViewController> definition = ImagePickerController.class;
		if (!panelWidget.showExisting(getContext(), definition, null, null)) {
			HashMap<String, Object> defaults = new HashMap<String, Object>();
			defaults.put("imagePath", uiPath);
			defaults.put("hasPreviewImageAnimation", previewAnimation);
			defaults.put("isShareScreenshot", screenshot);
			ImagePickerController instance = new ImagePickerController(getContext(), defaults);
			imagePage = instance;
			panelWidget.showPage(getContext(), imagePage, null, null);
		}
	}

	private void submitPost() {
		// When tryLogin returns false the send stops and any loading is cancelled.
		boolean enabled = PageUtils.tryLogin(this);
		if (!enabled) {
			cancelLoading();
			return;
		}

		scheduleLoading(false, false);
		KeyboardUtils.hideKeyboard(getContentView());

		// Text is read untrimmed here, unlike the validator's check.
		String inputText = inputField.getEditableText().toString();
		ArrayList<ImageItem> imageList = null;
		if (imagePage != null) {
			imageList = imagePage.getSelectedImages();
		}

		// Nothing is sent when the text is empty and no image is picked.
		if (TextUtils.isEmpty(inputText)
				&& (imageList == null || imageList.isEmpty())) {
			return;
		}

		// A topic goes out as "topic" with postType 0 and the category id; a reply goes out as
		// "reply" with postType 1 and the replied topic's id.
		if (this.action == 0) {
			PostTask task = new PostTask();
			task.category = "topic";
			task.postType = 0;
			task.content = inputText;
			task.images = imageList;
			task.categoryId = tagId;
			task.start(TopicActions.getHelper());
		} else if (this.action == 1) {
			PostTask task = new PostTask();
			task.category = "reply";
			task.postType = 1;
			task.content = inputText;
			task.images = imageList;
			// Needs replyModel, which only the action-1 constructor path sets.
			task.topicId = replyModel.topicId;
			
			task.start(TopicActions.getHelper());
		}

		addRequestTag(0);

		// Standalone: transition and then close the panel; embedded: enterPage.
		if (standaloneMode) {
			startTransition(getContext(), null, null);
			PanelManager.scheduleDismiss();
		} else {
			enterPage( getContext() );
		}
	}
}

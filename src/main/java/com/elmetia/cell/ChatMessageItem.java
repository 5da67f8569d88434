/*
 * Binds one chat message to a list row, choosing the text, image, voice or system layout by
 * message.type and the spinner, sending overlay or resend button by message.status. findViews
 * builds the ViewHolder that createViewHolder, bindListeners and bindData share, and handleEvent
 * updates the message or showTime and can rebind a given row. Voice playback state lives in two
 * places, voiceAnimation and message.isPlaying; setPlaying and startVoice are the methods that
 * change both. Taps on voice bubbles are debounced through the static
 * ChatController.lastTimestamp, which every row shares. User actions leave the row as notifyAction
 * codes with the message attached.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.chat.ChatMessageUtils;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.session.ChatController;
import com.elmetia.chat.target.TargetInfo;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.RecordIdProvider;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PressFeedbackListener;

/**
 * 聊天消息对应单元
 */
@SuppressLint("NewApi")
public class ChatMessageItem extends BaseCell {	
	private boolean active = true;
	private boolean selected = false;
		
	/**
	 * Replaced wholesale by event 8 and set to null by release; the voice methods write isPlaying
	 * back into it, so they must not run after release.
	 */
	KTChatMessage message;
	/**
	 * Identity handed out by getItem; its key comes from the record id of the message given to the
	 * constructor.
	 */
	RecordIdProvider recordSource;

	/**
	 * Toggled by events 4 and 5; the time label is shown only when this is true and message.time
	 * is positive.
	 */
	private boolean showTime;
	/**
	 * Null until initVoiceDrawable runs, either on the first voice bind or lazily on the first
	 * bubble tap; setPlaying dereferences it without a check.
	 */
	private AnimationDrawable voiceAnimation;
			
	/**
	 * Width fields are computed only for voice messages (type 1) and stay 0 for other types.
	 */
	private float maxBubbleWidth;
	private float minBubbleWidth;	
	private float widthRange;
	private float widthPerSecond;
	private float currentBubbleWidth;
	
	public ChatMessageItem(OnItemActionListener listener, final KTChatMessage msg, boolean showTime) {
		setListener(listener);
		this.showTime = showTime;		
		this.message = msg;
		// getKey reads the captured constructor argument msg, not this.message, so swapping the
		// message through event 8 leaves the key unchanged.
		this.recordSource =new RecordIdProvider(msg){
			@Override
			public String getKey() {
				return msg.recordId;
			}};

		this.imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());

		// 语音消息：气泡宽度随时长变化
		if(msg.type==1){
			this.maxBubbleWidth = AppContext.getContext().getResources().getDimensionPixelSize(DimenIds.maxBubbleWidth);
			this.minBubbleWidth = AppContext.getContext().getResources().getDimensionPixelSize(DimenIds.minBubbleWidth);
			this.widthRange = maxBubbleWidth-minBubbleWidth;
			// Width grows linearly over 0 to 60 seconds: with max 200 px and min 80 px, the range
			// is 120 and each second adds 2, so a 10-second clip is 80 + 20 = 100 px. Nothing
			// clamps the result, so clips longer than 60 seconds come out wider than the maximum.
			this.widthPerSecond = widthRange/60;
			currentBubbleWidth = widthPerSecond*message.media.getRoundTime()+minBubbleWidth;
		}
	}
	
	
	@Override
	public void handleEvent(int event, int errorCode,Object data){
		super.handleEvent(event, errorCode, data);
		switch(event){
		case 0:{
			// copyValues updates the existing object in place, so the reference held by other code
			// stays the same.
			this.message.copyValues((KTChatMessage)data);		
			break;		
		}
		case 1:{	
			this.message.copyValues((KTChatMessage)data);
		
			// After copying the new state, error codes 403 and 810 show the send-failed toast and
			// 805 shows the rejected toast; any other code shows nothing.
			switch(errorCode){
			case 403:
			case 810:{
				StringUtils.showToast(StringIds.msgSendFailed);
				break;
			}
			case 805:{
				StringUtils.showToast(StringIds.msgSendRejected);
				break;
			}
			}
			break;
		}
		case 8:{			
			// Unlike events 0 and 1, this replaces the reference itself.
			this.message = (KTChatMessage)data;
			
			break;
		}

		case 4:{
			this.showTime = true;
			break;
		}
		case 5:{
			this.showTime = false;
			break;
		}
		case 202:{
			// The row's View arrives as data, and its tag must hold a ViewHolder; the rebind
			// passes rebind=false, so the image loader receives true for its last argument.
			View view = (View)data;
			if(view!=null && view.getTag() instanceof ViewHolder){
				ViewHolder holder = (ViewHolder)view.getTag();
				if(holder!=null){
					bindData(holder, false);
				}
			}
			break;
		}
		case 201:{
			// Stops only a running animation, so rows whose voiceAnimation is still null are left
			// alone.
			if(voiceAnimation != null && voiceAnimation.isRunning()){
				setPlaying(false);
			}
			break;
		}
		default:			
		}
	}

	private void initVoiceDrawable(ViewHolder holder) {		
		holder.voiceIcon.setImageResource(DrawableIds.voiceAnimation);
		// The cast assumes the resource set above is an animation-list drawable.
		voiceAnimation = (AnimationDrawable)holder.voiceIcon.getDrawable();	
		// setPlaying always stops the animation, even when isPlaying is true, so a caller that
		// wants it running must call startVoice afterwards, as bindData does.
		setPlaying(message.isPlaying);
	}
	
	@SuppressWarnings("deprecation")
	private void setPlaying(boolean isPlaying){
		message.isPlaying = isPlaying;
		// Stopping and then selecting frame 0 resets the icon to its first frame rather than
		// freezing it mid-cycle.
		voiceAnimation.stop();		
		voiceAnimation.selectDrawable(0);
	}
	
	@Override
	@SuppressWarnings({ "deprecation", "unchecked" })
	protected void bindData(Object data, boolean rebind) {
		
		final ViewHolder holder =(ViewHolder) data;
		if(message.type != 4){
			// An empty sender avatar gives a null URL; otherwise the URL is resized to a square of
			// ImageConfig.avatarSize.
			String url = TextUtils.isEmpty(message.sender.avatar()) ? null : StringUtils.resizeImageUrl(message.sender.avatar(), ImageConfig.avatarSize, ImageConfig.avatarSize);
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.avatarView.setImageBitmap(AvatarLoader.getAvatar(AppContext.getContext(), url, true,false));
			if(!showTime||message.time<=0){
				holder.timeText.setVisibility(View.GONE);
			}else{
				holder.timeText.setVisibility(View.VISIBLE);
				holder.timeText.setText(Tools.formatTime(AppContext.getContext(), message.time));
			}
		}else{
			holder.avatarView.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
		}
		
		// 状态：3 发送中，4 已发送，5 发送失败
		if(message.type == 3){			
			holder.voiceDuration.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			holder.systemText.setVisibility(View.GONE);
			
			holder.textLayout.setVisibility(View.VISIBLE);
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setEmojiText(message.text);
			holder.imageLayout.setVisibility(View.GONE);
			holder.sendingLayout.setVisibility(View.GONE);
			
			// For text bubbles, only the status 3 spinner is shown; the sending overlay stays
			// hidden whatever the status.
			switch (message.status) {
			case 3:
				if(holder.progressBar.getVisibility()!=View.VISIBLE){
					holder.progressBar.setVisibility(View.VISIBLE);
				}
				holder.resendButton.setVisibility(View.GONE);
				break;
			case 4:
				holder.progressBar.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.GONE);
				break;
			case 5:
				holder.progressBar.setVisibility(View.GONE);
				holder.sendingLayout.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}else if(message.type == 2){		
			holder.voiceDuration.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			holder.systemText.setVisibility(View.GONE);
			// resizeImage runs before the layout is made visible so the image, the overlay and the
			// mask share one size.
			resizeImage(holder);
			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.textLayout.setVisibility(View.GONE);;
			holder.progressBar.setVisibility(View.GONE);
			
			// The image is requested at 240 by 240; the last argument is true only on a first
			// bind, not on a rebind.
			this.imageLoader.loadImage(message.media.path, 240, 240, holder.imageView, !rebind);			
			holder.imageView.setOnClickListener(new ThrottledClickListener() {			
			@Override
			public void onThrottledClick(View v) {
				notifyAction(2, message);
			}
		});
									
			switch (message.status) {
			case 3:
				// While an image is sending, status 3 shows the overlay layout instead of the
				// progress bar used by text and voice.
				holder.sendingLayout.setVisibility(View.VISIBLE);
				holder.resendButton.setVisibility(View.GONE);				
				break;
			case 4:
				holder.sendingLayout.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.GONE);
				break;
			case 5:
				holder.progressBar.setVisibility(View.GONE);;
				holder.sendingLayout.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}else if(message.type == 1){
			// initVoiceDrawable resets the animation to stopped, so a message still flagged as
			// playing has to be restarted through startVoice below.
			initVoiceDrawable(holder);

			if(!message.isPlaying){
				if(voiceAnimation != null && !voiceAnimation.isRunning()){
					setPlaying(message.isPlaying);
				}
			}else{
				startVoice();
			}
			
			holder.voiceLayout.setVisibility(View.VISIBLE);
			holder.systemText.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.textLayout.setVisibility(View.GONE);
			holder.sendingLayout.setVisibility(View.GONE);
			
			switch (message.status) {
			case 3:
				if(holder.progressBar.getVisibility()!=View.VISIBLE){
					holder.progressBar.setVisibility(View.VISIBLE);
				}
				holder.resendButton.setVisibility(View.GONE);
				break;
			case 4:
				holder.voiceDuration.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.GONE);
				break;
			case 5:
				holder.voiceDuration.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.sendingLayout.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}			
			// A rounded time of 12 gives the label 12".
			holder.voiceDuration.setText(""+message.media.getRoundTime()+"\"");
			
			// Recomputed on every bind because event 8 or copyValues may have changed the media
			// length since construction.
			currentBubbleWidth = widthPerSecond*message.media.getRoundTime()+minBubbleWidth;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.voiceBubble.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.width = (int)currentBubbleWidth;
			holder.voiceBubble.setLayoutParams(layoutParams);			
		}
		else if(message.type == 4){
			holder.voiceDuration.setVisibility(View.GONE);
			holder.systemText.setVisibility(View.GONE);
			holder.sendingLayout.setVisibility(View.GONE);
			holder.resendButton.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.textLayout.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			// The system line needs a TargetInfo; any other result leaves every section hidden.
			Object targetobj = ChatMessageUtils.findTarget(message);
			if(targetobj!=null&&targetobj instanceof TargetInfo){
				TargetInfo target =(TargetInfo)targetobj;
				// The system line is shown only when the sender is the target user; otherwise the
				// row stays empty.
				if(message.sender.getId().equals(target.userId)){
					String content = AppContext.getContext().getString(StringIds.systemMessageFormat);
					// The localized format is filled with the receiver's display name as its only
					// argument.
					content = StringUtils.format(content, new Object[] {message.receiver.displayName()});
					holder.systemText.setVisibility(View.VISIBLE);
					holder.systemText.setText(content);
				}
			}
		}else{
			// Unknown types change only these views; every other section keeps whatever visibility
			// the reused row last had.
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText(AppContext.getContext().getString(StringIds.unknownMessage));
			holder.progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected boolean accepts(Object holder) {
		// instanceof is already false for null, so the null test adds nothing to the result.
		return holder != null && holder instanceof ViewHolder;
	}
	
	@Override
	protected Object createViewHolder(View view) {
		return findViews(view);
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.chatMessageItem;
	}


	/**
	 * Holds the row's child views, looked up once by findViews so that binds avoid repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		TextView timeText;
		KTEmojiText contentText;
		ImageView avatarView;
		ImageView imageView;
		ImageView imageMask;
		ImageView resendButton;
		LinearLayout sendingLayout;
		ProgressBar progressBar;
		RelativeLayout imageLayout;
		LinearLayout textLayout;
		LinearLayout voiceLayout;
		TextView systemText;
		TextView voiceDuration;
		ImageView voiceIcon;
		FrameLayout voiceBubble;	
		FrameLayout voiceTouchArea;
	}	
	
	@Override
	public Identifiable getItem() {
		// Returns the wrapper whose key is the record id, not the message itself.
		return recordSource;
	}
	
	int voiceMaxSeconds = 11;
	
	/**
	 * Despite its name, this holds the milliseconds elapsed since the shared
	 * ChatController.lastTimestamp, not an absolute time.
	 */
	private long lastClickTime;
	/**
	 * 调整图片的大小
	 * @param holder
	 */
	
	private void resizeImage(ViewHolder holder ){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(message.media.path, options);
		int height = options.outHeight;
		int width = options.outWidth;		
		// The limit is converted through dip2px, but the branch tests below compare raw image
		// pixels against 160.
		int max = SysUtils.dip2px(AppContext.getContext(), 160);
		FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
		// Landscape: the width is capped at max and the height keeps the ratio; if max is 320, an
		// 800 by 400 image becomes 320 by 320/(800/400f) = 160.
		if(width>height && width>160L){				
			layoutParams.width = max;
			layoutParams.height = (int) (max/(width/(float)height)); 		
			holder.imageView.setLayoutParams(layoutParams);
			holder.sendingLayout.setLayoutParams(layoutParams);
			holder.imageMask.setLayoutParams(layoutParams);
		}else if(width<height && height>160L){		
			layoutParams.width = (int) (max/(height/(float)width));
			layoutParams.height = max;
			holder.imageView.setLayoutParams(layoutParams);			
			holder.sendingLayout.setLayoutParams(layoutParams);
			holder.imageMask.setLayoutParams(layoutParams);
		}else if(width>160L){
			layoutParams.width = max;
			layoutParams.height = max;
			holder.imageView.setLayoutParams(layoutParams);			
			holder.sendingLayout.setLayoutParams(layoutParams);
			holder.imageMask.setLayoutParams(layoutParams);
		}else{
			// Small images keep their pixel size but pass it through dip2px as if it were dp.
			layoutParams.width = SysUtils.dip2px(AppContext.getContext(),width);
			layoutParams.height = SysUtils.dip2px(AppContext.getContext(), height);;
			holder.imageView.setLayoutParams(layoutParams);			
			holder.sendingLayout.setLayoutParams(layoutParams);
			holder.imageMask.setLayoutParams(layoutParams);
		}
		
	}
	
	private void startVoice(){		
		// Starts only when the drawable exists; a null animation leaves isPlaying untouched.
		if(voiceAnimation!=null){
			voiceAnimation.start();
			message.isPlaying = true;
		}
	}

		/**
		 * Each cast must match the widget type in the chatMessageItem layout, or binding fails
		 * with a ClassCastException.
		 */
		protected ViewHolder findViews(View view) {
			ViewHolder holder = new ViewHolder();
			holder.timeText = (TextView) view.findViewById(IdRes.timeText);
			holder.contentText = (KTEmojiText) view.findViewById(IdRes.contentText);
			holder.avatarView = (ImageView) view.findViewById(IdRes.avatarView);
			holder.imageView = (ImageView) view.findViewById(IdRes.imageView);
			holder.resendButton = (ImageView) view.findViewById(IdRes.resendButton);
			holder.sendingLayout = (LinearLayout) view.findViewById(IdRes.sendingLayout);
			holder.progressBar = (ProgressBar) view.findViewById(IdRes.progressBar);
			holder.imageLayout = (RelativeLayout) view.findViewById(IdRes.imageLayout);
			holder.textLayout = (LinearLayout) view.findViewById(IdRes.textLayout);
			holder.voiceLayout = (LinearLayout) view.findViewById(IdRes.voiceLayout);
			holder.voiceBubble = (FrameLayout) view.findViewById(IdRes.voiceBubble);
			holder.imageMask = (ImageView) view.findViewById(IdRes.imageMask);
			holder.systemText = (TextView) view.findViewById(IdRes.systemText);
			holder.voiceDuration = (TextView) view.findViewById(IdRes.voiceDuration);
			holder.voiceIcon = (ImageView) view.findViewById(IdRes.voiceIcon);
			holder.voiceTouchArea = (FrameLayout) view.findViewById(IdRes.voiceTouchArea);
			return holder;
		}
	
		/**
		 * Returning true consumes the long press, so the view's click listener does not also fire.
		 */
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				notifyAction(3,message);
				return true;
			}
		};
	
		@Override
		protected void bindListeners(Object holder){			
			{
					ViewHolder viewholder=(ViewHolder) holder;
					// Each area gets its own PressFeedbackListener instance.
					viewholder.textLayout.setOnTouchListener(new PressFeedbackListener());
					viewholder.imageLayout.setOnTouchListener(new PressFeedbackListener());		
					viewholder.voiceTouchArea.setOnTouchListener(new PressFeedbackListener());
					final ViewHolder _holder = (ViewHolder)holder;
					//整个气泡
					viewholder.voiceTouchArea.setOnClickListener(new ThrottledClickListener() {						
					@Override
					public void onThrottledClick(View v) {
					
							// Debounce across every row: if the last accepted tap was at 1000 ms,
							// a tap at 1300 (300 ms) is ignored and one at 1450 (450 ms) goes
							// through.
							lastClickTime=System.currentTimeMillis()-ChatController.lastTimestamp;
							if(lastClickTime>=400){
							if(voiceAnimation == null){
								initVoiceDrawable(_holder);
			    			}
			    			
			    			if(voiceAnimation != null){	
			    				// Toggles playback: a running animation is stopped and reported as
			    				// action 16, otherwise it is started and reported as action 15.
			    				if(voiceAnimation.isRunning()){//关掉播放
			    					setPlaying(false);
			    					notifyAction(16,message);
			    				}else{
			    					startVoice();
			    					notifyAction(15,message);
			                }
			 					
							}
							// Updated only for accepted taps, so ignored taps do not extend the
							// 400 ms window.
							ChatController.lastTimestamp = System.currentTimeMillis();
						 }
					}
					
					});
					viewholder.voiceTouchArea.setOnLongClickListener(longClickListener);
					viewholder.imageView.setOnLongClickListener(longClickListener);
					viewholder.imageLayout.setOnLongClickListener(longClickListener);		
					viewholder.textLayout.setOnLongClickListener(longClickListener);
					// The resend button reports action 7 with the message; this row does not
					// change the message's status itself.
					viewholder.resendButton.setOnClickListener(new ThrottledClickListener() {						
						@Override
						public void onThrottledClick(View v) {
							notifyAction(7,message);
						}
					});
				}
	}

	@Override
	public void release() {
		// Stops the animation while message still exists, because setPlaying writes isPlaying into
		// it; the message is cleared only afterwards.
		if(message != null && voiceAnimation != null){
			setPlaying(false);
		}
		message = null;
		super.release();
	}
}

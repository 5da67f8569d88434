/*
 * Posts a new topic or a reply to a topic as a background task. onExecute either submits text only
 * or first encodes up to ImageConfig.maxImageCount picked images to JPEG on the BitmapUtil thread
 * pool and then calls submit. submit calls TopicApi.createTopic or createReply according to
 * postType. The request listener forwards success or failure through postResult, after which
 * onComplete or onError updates the user's counters, broadcasts a notification or shows the error,
 * and clears the per-post fields.
 */
package com.elmetia.community;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.BackgroundTask;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.community.api.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.PageUtils;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageItem;
import com.elmetia.open.KTError;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.StringIds;

import java.util.ArrayList;

public class PostTask extends BackgroundTask
{
	public ArrayList<ImageItem> images;
	public String               content;
	public int                  categoryId;
	public long                 topicId;
	// 0: new topic, 1: reply to a topic
	public int                  postType = 0;

	/**
	 * Drops the listener, images and content after a post ends. categoryId, topicId and postType
	 * keep their values, so a reused task must set them again.
	 */
	private void resetState()
	{
		listener = null;
		images = null;
		content = null;
	}

	@Override
	protected void onExecute()
	{
		super.onExecute();
		// With no images the request is sent from here directly; otherwise encoding runs on the
		// thread pool and submit is called from that pool thread.
		if(images == null || images.isEmpty())
		{
			submit((ArrayList<byte[]>) null);
		}
		else
		{
			BitmapUtil.getThreadPool().execute(new Runnable()
			{
				@Override
				public void run()
				{
					ArrayList<byte[]> imagesData = new ArrayList<byte[]>();
					// Caps the upload count: with 5 picked images and a cap of 3, only the first
					// three are encoded and the rest are ignored.
					int length = Math.min(images.size(), ImageConfig.maxImageCount);
					for(int i = 0; i < length; i++)
					{
						// Images that fail to decode or encode are skipped, so imagesData may hold
						// fewer entries than length.
						Bitmap bitmap = BitmapUtil.optimizeBitmap(images.get(i).description, 1024, 1024);
						if(bitmap != null)
						{
							byte[] data = BitmapUtil.bitmapToJpeg(bitmap, ImageConfig.jpegQuality);
							if(data != null)
							{
								imagesData.add(data);
							}
						}
					}
					// An empty list is passed as null so that submit treats "every image failed"
					// the same as "no images".
					submit(imagesData.isEmpty() ? null : imagesData);
				}
			});
		}
	}

	@Override
	protected void onComplete(Object result)
	{
		super.onComplete(result);
		switch(postType)
		{
			case 0:
				StringUtils.showToast(StringIds.topic_created);
				LoginManager.getLoginUser().topicCount++;
				NotificationCenter.postNotification("kt.createdtopic");
				break;
			case 1:
			{
				LoginManager.getLoginUser().replyCount++;
				// The cast holds because createReply registers a TopicReplyPagination as its
				// success object; that page is attached to the kt.createdreply event.
				TopicReplyPagination pagination = (TopicReplyPagination) result;
				EventMessage message = new EventMessage("kt.createdreply");
				message.data = pagination;
				
				NotificationCenter.postNotification(message);
				StringUtils.showToast(StringIds.reply_created);
			}
				break;
			default:
				break;
		}
		resetState();
	}

	protected void submit(ArrayList<byte[]> imageData)
	{
		// Rejects a post with neither image data nor text. For example, two images that both
		// failed to encode plus empty content give an error with code -1 and the
		// post_content_empty message.
		if(imageData == null && TextUtils.isEmpty(content))
		{
			postResult(BackgroundTask.RESULT_ERROR, new KTError(-1, AppContext.getContext().getString(StringIds.post_content_empty)));
		}
		else
		{
			// Any postType other than 0 or 1 sends no request and posts no result.
			switch(postType)
			{
				case 0:
					TopicApi.createTopic(content, categoryId, imageData, new KTNetRequestListener()
					{

						@Override
						public void onNetRequestComplete(KTNetRequest httpRequest, boolean success, Object obj, Object error)
						{
							if(success)
							{
								postResult(BackgroundTask.RESULT_COMPLETE, obj);
							}
							else
							{
								postResult(BackgroundTask.RESULT_ERROR, error);
							}
						}

					});
					break;
				case 1:
					TopicApi.createReply(content, imageData, topicId, new KTNetRequestListener()
					{
						@Override
						public void onNetRequestComplete(KTNetRequest httpRequest, boolean success, Object obj, Object error)
						{
							if(success)
							{
								postResult(BackgroundTask.RESULT_COMPLETE, obj);
							}
							else
							{
								postResult(BackgroundTask.RESULT_ERROR, error);
							}
						}

					});
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onError(Object obj)
	{
		super.onError(obj);
		PageUtils.showError(obj);
		resetState();
	}
}

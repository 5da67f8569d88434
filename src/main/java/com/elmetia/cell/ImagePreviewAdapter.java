/*
 * A square thumbnail cell for one ImageItem in a preview list; tapping it opens the image gallery.
 * bindData sizes the ImageView to size by size pixels. It then loads the photo's code, resized to
 * ImageConfig.imageSize, through an ImageLoader on the small cache. The click handler finds the
 * photo's index in photos by code and passes it, together with singlePhoto and the whole list, to
 * PageUtils.showImageGallery.
 */
package com.elmetia.cell;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.image2.BitmapCaches;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片预览列表
 */
public class ImagePreviewAdapter extends BaseCell {
    private ImageItem photo;
    private int size;
    private ImageItem singlePhoto;
    private ArrayList<ImageItem> photos;

    public ImagePreviewAdapter(ImageItem photo, int size, ImageItem singlePhoto, ArrayList<ImageItem> photos) {
        this.photo = photo;
        this.size = size;
        this.singlePhoto = singlePhoto;
        this.photos = photos;
    }

    class PreviewHolder {
        ImageView image;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_image_cell;
    }

    @Override
    protected Object createViewHolder(View root) {
        return findViews(root);
    }

    @Override
    protected void bindData(Object data, boolean idleState) {
        PreviewHolder holder = (PreviewHolder) data;
        // Existing layout params are resized in place, so the parent's LayoutParams subclass is
        // kept; plain params are made only when the view has none yet.
        ViewGroup.LayoutParams param = holder.image.getLayoutParams();
        if (param == null) {
            param = new ViewGroup.LayoutParams(size, size);
        } else {
            param.width = size;
            param.height = size;
        }
        holder.image.setLayoutParams(param);
        // A loader is created on each bind and is tied to the ImageView rather than to the cell.
        ImageLoader loader = new ImageLoader(holder.image, BitmapCaches.getSmallCache());
        loader.loadImage(StringUtils.resizeImageUrl(photo.code, ImageConfig.imageSize, ImageConfig.imageSize),
                holder.image, !idleState);
    }

    @Override
    public Identifiable getItem() {
        return photo;
    }

    protected PreviewHolder findViews(View root) {
        PreviewHolder holder = new PreviewHolder();
        holder.image = (ImageView) root.findViewById(R.id.preview_image);
        return holder;
    }

    @Override
    protected void bindListeners(Object data) {
        PreviewHolder holder = (PreviewHolder) data;
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                HashMap<String, Object> extras = new HashMap<String, Object>();
                // The preview flag and the position go into the Intent as extras, while the photo
                // objects go into the separate map passed to showImageGallery.
                it.putExtra("image_isPreview", true);

                // Position of the clicked photo within the gallery list
                int s = 0;
                // Entries are matched by code, and the first match wins. For example, codes [a, b,
                // c] with this photo's code b give position 1. If nothing matches, s stays 0 and
                // the gallery opens at the first image.
                for (int i = 0; i < photos.size(); i++) {
                    if (photos.get(i).code.equals(photo.code)) {
                        s = i;
                        break;
                    }
                }
                it.putExtra("image_postion", s);

                extras.put("image_single_url", singlePhoto);
                extras.put("image_urls", photos);

                PageUtils.showImageGallery(it, extras, null);
            }
        });
    }
}

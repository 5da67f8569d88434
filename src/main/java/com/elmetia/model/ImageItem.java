/*
 * An image keyed by name that may hold a URI, a bitmap or raw bytes.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elmetia.model.Identifiable;

import org.json.JSONObject;

public class ImageItem implements Identifiable, ItemModel, Cloneable {

    public String name;

    public String description;

    public String code;

    public Uri imageUri;

    public Bitmap bitmap;

    public byte[] imageBytes;

    public ImageItem() {
    }

    /**
     * A shallow copy: the new item shares the same Uri, Bitmap and byte array objects, so changing
     * the bytes affects both.
     */
    public ImageItem copy() {
        ImageItem image = new ImageItem();

        image.name = name;
        image.description = description;
        image.code = code;
        image.imageUri = imageUri;
        image.bitmap = bitmap;
        image.imageBytes = imageBytes;

        return image;
    }

    @Override
    public void fromJSON(JSONObject json, String payload) {
        
    }

	@Override
	public String getKey() {
		return name;
	}

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy instead of super.clone, so the copy has the same shallow sharing.
        return copy();
    }

}

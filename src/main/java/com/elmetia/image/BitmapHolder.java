package com.elmetia.image;

import com.lanvotec.util.bitmap.BitmapLoadCallback;

public class BitmapHolder
{
	private BitmapLoadCallback bitmap;
	private boolean            loaded;
	private boolean            pending;

	public BitmapLoadCallback getBitmap()
	{
		return bitmap;
	}

	public void setBitmap(BitmapLoadCallback bitmap)
	{
		this.bitmap = bitmap;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public void setPending(boolean pending)
	{
		this.pending = pending;
	}

	/**
	 * False while a load is pending, so loadImage skips starting a second download with the same
	 * callback until onLoaded clears the flag.
	 */
	public boolean needsLoad()
	{
		return !isLoaded();
	}

	public boolean isLoaded()
	{
		return pending;
	}

	public void clearBitmap()
	{
		bitmap = null;
	}
}

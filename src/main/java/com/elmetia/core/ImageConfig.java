/*
 * Public, non-final statics, so any code may change a size at run time and every later reader sees
 * the new value. Widths and heights are kept apart from the single-number sizes.
 */
package com.elmetia.core;

/**
 * Image sizes (pixels) requested from the image server, and image count limits.
 */
public class ImageConfig {
	public static int avatarSize = 120;
	public static int smallAvatarSize = 60;
	public static int accountAvatarSize = 120;
	public static int defaultSize = 200;
	public static int thumbnailSize = 200;
	public static int thumbnailWidth = 300;
	public static int thumbnailHeight = 300;
	public static int imageSize = 200;
	public static int photoSize = 200;
	public static int photoWidth = 640;
	public static int photoHeight = 960;
	public static int LARGE_SIZE = 640;
	public static int iconSize = 100;
	public static int shareIconSize = 100;
	/** Bound of both sides when a local image is decoded. */
	public static int maxImageSize = 1024;
	public static int jpegQuality = 80;
	/** Images per topic or reply: shown, selected and uploaded. */
	public static int maxImageCount = 9;
}

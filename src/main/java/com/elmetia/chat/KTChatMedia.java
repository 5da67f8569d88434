/*
 * A plain data holder whose public fields the chat code writes directly. Status starts at
 * STATUS_DOWNLOAD_DEFAULT, and only getRoundTime computes anything.
 */
package com.elmetia.chat;

/**
 * The file of a voice or image message: the local path, and the server's media id once uploaded
 * or when received. A received file is fetched by KTChat.downloadMessage.
 */
public class KTChatMedia {
	public static final int STATUS_DOWNLOAD_DEFAULT = 0;
	public static final int STATUS_DOWNLOADED = 1;

	/** Local file (existing once recorded, picked or downloaded). */
	public String path;
	/** Local file of the full-size image; the same file here. */
	public String largeImagePath;
	/** Server media id, or null before the upload. */
	public String mediaId;
	/** Voice length in milliseconds. */
	public long duration;
	public int status = STATUS_DOWNLOAD_DEFAULT;

	/** Voice length in whole seconds, rounded. */
	public int getRoundTime() {
		// Adding 500 before the integer division rounds half up: 1499 ms gives 1999 / 1000 = 1
		// second, and 1500 ms gives 2000 / 1000 = 2.
		return (int) ((duration + 500) / 1000);
	}
}

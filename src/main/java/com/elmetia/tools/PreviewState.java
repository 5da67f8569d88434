/*
 * Two static values kept for the whole process; a setter only stores its value, and previewMode
 * starts at 0.
 */
package com.elmetia.tools;

/**
 * Whether an image preview is open, and in which mode (1 = screenshot preview).
 */
public class PreviewState {

	private static boolean previewing;
	private static int previewMode;

	public static void setPreviewing(boolean previewing) {
		PreviewState.previewing = previewing;
	}

	public static void setPreviewMode(int mode) {
		previewMode = mode;
	}
}

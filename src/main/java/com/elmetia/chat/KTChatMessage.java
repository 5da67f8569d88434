/*
 * A mutable record read and written through its public fields; only extra goes through accessors.
 * copyValues lets one instance take over another's state in place.
 */
package com.elmetia.chat;

/**
 * One chat message. type: 1 voice, 2 image, 3 text, 4 system (JSON in text). status: 1 received
 * unread, 2 read, 3 sending, 4 sent, 5 failed. recordId is the local store's key, messageId the
 * server's id (null until sent). time is in milliseconds.
 */
public class KTChatMessage {
	public String text;
	public KTChatTarget sender;
	public KTChatTarget receiver;
	public int type;
	public int status;
	public long time;
	public KTChatMedia media;
	public String messageId;
	public String recordId;
	public boolean isPlaying;
	private byte[] extra;

	/** Bytes sent along with the message (the pages put the sender's nickname and avatar as JSON). */
	public void setExtra(byte[] extra) {
		this.extra = extra;
	}

	public byte[] getExtra() {
		return extra;
	}

	/**
	 * Copies every field by reference, so afterwards both messages share the same sender,
	 * receiver, media object and extra array, and a change to media.status made through one is
	 * seen through the other. Copying onto itself returns at once.
	 */
	public void copyValues(KTChatMessage other) {
		if (other == this) {
			return;
		}
		text = other.text;
		sender = other.sender;
		receiver = other.receiver;
		type = other.type;
		status = other.status;
		time = other.time;
		media = other.media;
		messageId = other.messageId;
		recordId = other.recordId;
		isPlaying = other.isPlaying;
		extra = other.extra;
	}
}

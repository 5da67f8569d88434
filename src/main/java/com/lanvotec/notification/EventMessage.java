/*
 * A mutable carrier whose fields the poster sets after construction; matches does a null-safe name
 * comparison, so a message with no name matches nothing.
 */
package com.lanvotec.notification;

/**
 * A notification posted through NotificationCenter: its name, and what the poster hands along.
 */
public class EventMessage {

	public String name;
	/** The object carried with the event. */
	public Object data;
	/** A number qualifying the event, e.g. which status flag changed. */
	public int code;
	/** A count carried with the event, e.g. how many new items a status flag has. */
	public int count;

	public EventMessage(String name) {
		this.name = name;
	}

	public boolean matches(String name) {
		return this.name != null && this.name.equals(name);
	}

	@Override
	public String toString() {
		return "EventMessage{name=" + name + ", code=" + code + ", count=" + count + ", data=" + data + "}";
	}
}

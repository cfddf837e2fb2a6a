package com.raldalin.app.interfaces;

/**
 * A request from the watch, read from its JSON by Gson: {"type":"MARK_WAYPOINT"}. An unknown type
 * name is read as null.
 */
public class Request {

	private MessageType type;

	public MessageType getType() {
		return type;
	}
}

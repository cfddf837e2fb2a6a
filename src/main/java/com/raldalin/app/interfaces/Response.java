package com.raldalin.app.interfaces;

/**
 * A message to the watch: its type and the payload (MapData, UserLocation, Waypoint, Statistics,
 * a list of Waypoints or a flag). Gson writes it as {"type":"...","response":...}.
 */
public class Response {

	private MessageType type;
	private Object response;

	public Response(MessageType type, Object response) {
		this.type = type;
		this.response = response;
	}

	public MessageType getType() {
		return type;
	}

	public Object getResponse() {
		return response;
	}
}

package com.lanlarex.mqtt;

import com.dallelor.system.SystemMsg;

import java.util.Json;

/**
 * A message of the application's type for the message pump, such as the status that the web page
 * shows: its JSON holds Message and the values put.
 */
public class MqttSystemMessage {

	private final Json _json = new Json();

	public MqttSystemMessage(String message) {
		_json.put("Message", message);
	}

	public MqttSystemMessage put(String key, Object value) {
		_json.put(key, value);
		return this;
	}

	public Json getJson() {
		return _json;
	}

	public SystemMsg getSystemMsg() {
		return new SystemMsg(AssemblyInfo.APP_ID, _json.toString());
	}
}

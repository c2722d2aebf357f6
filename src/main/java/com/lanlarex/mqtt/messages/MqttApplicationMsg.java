package com.lanlarex.mqtt.messages;

import com.dallelor.janoslib.messagepump.ApplicationSystemMsg;

public class MqttApplicationMsg extends ApplicationSystemMsg {
	protected MqttApplicationMsg(String messageString) {
		super(1600, messageString);
	}

}

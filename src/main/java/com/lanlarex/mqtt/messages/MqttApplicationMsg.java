/*
 * Passes AssemblyInfo.APP_ID plus a subclass's message string to ApplicationSystemMsg, and its
 * protected constructor leaves creation to subclasses.
 */
package com.lanlarex.mqtt.messages;

import com.lanlarex.mqtt.AssemblyInfo;
import com.dallelor.janoslib.messagepump.ApplicationSystemMsg;

public class MqttApplicationMsg extends ApplicationSystemMsg {
	protected MqttApplicationMsg(String messageString) {
		super(AssemblyInfo.APP_ID, messageString);
	}

}

/*
 * An application message that sends the fixed string "application.exit" through the shared base
 * constructor.
 */
package com.lanlarex.mqtt.messages;

public class ApplicationExitMessage extends MqttApplicationMsg {
	public ApplicationExitMessage() {
		super("application.exit");
	}

}

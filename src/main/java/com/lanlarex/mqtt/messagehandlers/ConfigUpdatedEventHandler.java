/*
 * Reacts to a config-updated application message by reloading Config; the message's JSON content
 * is ignored.
 */
package com.lanlarex.mqtt.messagehandlers;

import com.lanlarex.mqtt.Config;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;

import java.util.Json;

public class ConfigUpdatedEventHandler implements MessagePumpAppMessageListener 
{
	@Override
	public void applicationMessageReceived(Json commandJson) 
	{
		Config.load();
	}

}

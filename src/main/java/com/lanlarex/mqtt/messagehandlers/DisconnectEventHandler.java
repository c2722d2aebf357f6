/*
 * Handles a disconnect application message by closing the shared MqttMain instance's client, doing
 * nothing when that client field is null; the JSON is ignored.
 */
package com.lanlarex.mqtt.messagehandlers;

import com.lanlarex.mqtt.MqttMain;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;

import java.util.Json;

public class DisconnectEventHandler implements MessagePumpAppMessageListener
{
	@Override
	public void applicationMessageReceived(Json commandJson) 
	{
		MqttMain main = MqttMain.getInstance();
		if (null != main._mqttClient)
		{
			main._mqttClient.close();
		}
	}
}

/*
 * Answers a get-status application message by having the shared MqttMain instance report its
 * connection status to web clients; the JSON content is unused.
 */
package com.lanlarex.mqtt.messagehandlers;

import com.lanlarex.mqtt.MqttMain;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;

import java.util.Json;

public class GetStatusEventHandler implements MessagePumpAppMessageListener
{

	@Override
	public void applicationMessageReceived(Json commandJson) 
	{
		MqttMain main = MqttMain.getInstance();
		main.reportConnectionStatusToWebClients();
	}

}

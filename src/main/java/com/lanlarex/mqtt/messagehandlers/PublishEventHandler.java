/*
 * Publishes one MQTT message requested through an application message: reads the Topic and Payload
 * strings from the JSON, rejects either when null or empty, and sends the payload bytes through
 * the shared client. Any failure, including a null client, is logged with the topic rather than
 * thrown.
 */
package com.lanlarex.mqtt.messagehandlers;

import com.lanlarex.mqtt.MqttMain;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;

import java.util.Json;

public class PublishEventHandler implements MessagePumpAppMessageListener
{

	@Override
	public void applicationMessageReceived(Json commandJson) 
	{
		String topicString = null;
		String payloadString = null;
		try
		{
			topicString = commandJson.getString("Topic");
			if (null == topicString || "".equals(topicString))
			{
				throw new IllegalArgumentException("MQTT Topic must not be null in MQTT Message");
			}
			
			payloadString = commandJson.getString("Payload");
			if (null == payloadString || "".equals(payloadString))
			{
				throw new IllegalArgumentException("MQTT Payload must not be null in MQTT Message");
			}
			
			MqttMain.getInstance()._mqttClient.publish(topicString, payloadString.getBytes());
		}
		catch (Exception ex)
		{
			AppLog.error("error publishing to " + topicString, ex);
		}
	}
}

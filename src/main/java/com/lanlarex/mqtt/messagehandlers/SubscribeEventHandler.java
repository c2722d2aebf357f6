/*
 * Subscribes the shared MQTT client to the topics named in an application message. The Topics
 * value must be a non-empty String array; each topic is wrapped as a SubscribeTopic with 1 as its
 * second argument, and all go out in one subscribe request. Errors are logged with the topics
 * joined as [a,b] instead of being thrown.
 */
package com.lanlarex.mqtt.messagehandlers;

import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.outgoingpackets.SubscribeOptions;
import com.lanlarex.mqtt.protocol.outgoingpackets.SubscribeTopic;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;
import com.dallelor.janoslib.utils.StringUtils;

import java.util.Json;

public class SubscribeEventHandler implements MessagePumpAppMessageListener
{

	@Override
	public void applicationMessageReceived(Json commandJson) 
	{
		// Declared outside the try so the catch block can name the topics in its log message.
		String[] topicsArray = null;
		
		try
		{
			SubscribeOptions subscribeOptions = new SubscribeOptions();
			
			topicsArray = (String[])commandJson.get("Topics");
			if (null == topicsArray || 0 == topicsArray.length)
			{
				throw new IllegalArgumentException("MQTT Topic must not be null in MQTT Message");
			}
			
			String topicsArrayString = String.format("[%s]", StringUtils.join(topicsArray, ","));
			System.out.println("subscribe to " + topicsArrayString);
		
			for (String topicString : topicsArray)
			{
				SubscribeTopic subscribeTopic = new SubscribeTopic(topicString, 1);
				subscribeOptions.addTopic(subscribeTopic);
			}
			
			MqttMain.getInstance()._mqttClient.subscribe(subscribeOptions);
		}
		catch (Exception ex)
		{
			String topicsArrayString = String.format("[%s]", StringUtils.join(topicsArray, ","));
			AppLog.error("error subscribing to " + topicsArrayString, ex);
		}
	}
}

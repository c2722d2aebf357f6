/*
 * Passes a topic and its raw payload to every registered UnhandledSubscriptionListener in list
 * order; unlike SubscriptionNotifier it collects no handled result.
 */
package com.lanlarex.mqtt.listeners;

import com.lanlarex.mqtt.EventListenerNotifier;

public class UnhandledSubscriptionNotifier extends EventListenerNotifier<UnhandledSubscriptionListener>
{
	public void fireSubscriptionUpdate(String topic, byte[] payload)
	{
		for (int i = 0; i < super.size(); i++) 
		{
			UnhandledSubscriptionListener listener = super.get(i);
			listener.unhandledSubscriptionUpdate(topic, payload);
		}
	}
}

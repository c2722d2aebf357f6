package com.lanlarex.mqtt.listeners;

import com.lanlarex.mqtt.EventListenerNotifier;

public class SubscriptionNotifier extends EventListenerNotifier<SubscriptionListener>
{
	// Returns true if any of the listeners "handled" the event.
	public boolean fireSubscriptionUpdate(String topic, byte[] payload)
	{
		boolean handled = false;
		for (int i = 0; i < super.size(); i++) 
		{
			SubscriptionListener listener = super.get(i);
			// The non-short-circuit OR still calls every listener after one has handled the
			// update.
			handled |= listener.subscriptionUpdate(topic, payload);
		}
		return handled;
	}
}

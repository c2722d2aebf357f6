package com.lanlarex.mqtt.listeners;

/**
 * Every listener is offered every incoming topic, so each one must filter for itself.
 */
public interface SubscriptionListener 
{
	// return true if the event was handled, false otherwise
	boolean subscriptionUpdate(String topic, byte[] payload);
}

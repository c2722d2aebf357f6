/*
 * Callback receiving a topic and its raw payload bytes, delivered by
 * UnhandledSubscriptionNotifier.
 */
package com.lanlarex.mqtt.listeners;

public interface UnhandledSubscriptionListener 
{
	void unhandledSubscriptionUpdate(String topic, byte[] payload);
}

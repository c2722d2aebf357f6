/*
 * Fans MQTT client connection events out to every registered MqttClientListener in list order.
 * Each fire method walks the inherited list by index and builds a new event object per listener,
 * with this notifier as the source; fireConnectionAccepted also passes the broker's ConnAckPacket.
 * A listener that throws stops the loop, so later listeners miss that event.
 */
package com.lanlarex.mqtt.listeners;

import com.lanlarex.mqtt.EventListenerNotifier;
import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckPacket;

import java.util.EventObject;

public class MqttClientNotifier extends EventListenerNotifier<MqttClientListener> 
{
	public void fireConnectionAttempt()
	{
		for (int i = 0; i < super.size(); i++) 
		{
			MqttClientListener clientListener = super.get(i);
			clientListener.connectionAttempt(new EventObject(this));
		}
	}
	
	public void fireConnectionEstablished()
	{
		for (int i = 0; i < super.size(); i++) 
		{
			MqttClientListener clientListener = super.get(i);
			clientListener.connectionEstablished(new EventObject(this));
		}
	}
	
	public void fireConnectionAccepted(ConnAckPacket connAckPacket)
	{
		for (int i = 0; i < super.size(); i++) 
		{
			MqttClientListener clientListener = super.get(i);
			clientListener.connectionAccepted(new ConnectionAcceptedEventObject(this, connAckPacket));
		}
	}

	public void fireConnectionClosed()
	{
		for (int i = 0; i < super.size(); i++) 
		{
			MqttClientListener clientListener = super.get(i);
			clientListener.connectionClosed(new EventObject(this));
		}
	}
}

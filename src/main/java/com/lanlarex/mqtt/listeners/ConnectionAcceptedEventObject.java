/*
 * Carries the CONNACK packet received from the broker to MqttClientListener.connectionAccepted,
 * together with the object that fired the event as its source.
 */
package com.lanlarex.mqtt.listeners;

import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckPacket;

import java.util.EventObject;

public class ConnectionAcceptedEventObject extends EventObject 
{
	private final ConnAckPacket _connAckPacket;

	public ConnectionAcceptedEventObject(Object source, ConnAckPacket connAckPacket) 
	{
		super(source);
		_connAckPacket = connAckPacket;
	}
	
	public ConnAckPacket getConnAckPacket()
	{
		return _connAckPacket;
	}
}

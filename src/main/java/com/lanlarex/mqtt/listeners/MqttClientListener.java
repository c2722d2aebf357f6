/*
 * Adds a connection-accepted callback to the TCP connection listener callbacks.
 */
package com.lanlarex.mqtt.listeners;

import com.dallelor.janoslib.net.tcp.TcpConnectionListener;

public interface MqttClientListener extends TcpConnectionListener
{
	void connectionAccepted(ConnectionAcceptedEventObject evt);
}

package com.dallelor.janoslib.net.tcp;

import com.dallelor.janoslib.net.BytesReceivedEvent;

import java.util.EventObject;

/**
 * The events of a TCP connection, from the attempt to connect to its close.
 */
public interface TcpConnectionListener {

    void connectionAttempt(EventObject evt);

    void connectionEstablished(EventObject evt);

    void connectionClosed(EventObject evt);

    void bytesReceived(BytesReceivedEvent evt);
}

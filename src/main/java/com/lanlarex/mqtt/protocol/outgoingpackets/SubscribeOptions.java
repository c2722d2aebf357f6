/*
 * Collects the topic filters for one SUBSCRIBE in insertion order. addTopic chains, and
 * SubscribePacket reads the filters back by index through size and get, which keeps that order on
 * the wire.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

import java.util.ArrayList;

public class SubscribeOptions
{

    private final ArrayList<SubscribeTopic> _topicsArray = new ArrayList<SubscribeTopic>();

    public SubscribeOptions() {
    }

    public SubscribeOptions addTopic(final SubscribeTopic subscribeTopic) {
        _topicsArray.add(subscribeTopic);
        return this;
    }

    public SubscribeTopic[] toArray() {
        return _topicsArray.toArray(new SubscribeTopic[0]);
    }

	public int size()
	{
		return _topicsArray.size();
	}

	public SubscribeTopic get(final int i)
	{
		return _topicsArray.get(i);
	}

}

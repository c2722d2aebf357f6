/*
 * Gathers topic filters to unsubscribe from, in insertion order. addTopic chains, and toArray
 * hands UnsubscribePacket an array to iterate.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

import java.util.ArrayList;

public class UnsubscribeOptions
{

    private final ArrayList<String> _topicsArray = new ArrayList();

    public UnsubscribeOptions() {
    }

    public UnsubscribeOptions addTopic(final String topic) {
        _topicsArray.add(topic);
        return this;
    }

    public String[] toArray() {
        return _topicsArray.toArray(new String[0]);
    }

}

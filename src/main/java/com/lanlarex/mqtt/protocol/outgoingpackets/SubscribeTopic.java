/*
 * Pairs a topic filter with the QoS requested for it. SubscribePacket writes the QoS as a single
 * byte after the filter.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

public class SubscribeTopic
{
    private final String _topic;
    private final int _qualityOfService;

    public SubscribeTopic(final String topic, final int qualityOfService)
    {
        _topic = topic;
        _qualityOfService = qualityOfService;
    }

	public String getTopic()
	{
		return _topic;
	}

	public int getQualityOfService()
	{
		return _qualityOfService;
	}

}

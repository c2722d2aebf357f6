/*
 * Publishes one temperature probe's reading in Celsius and Fahrenheit under a
 * tempprobe/<TypeIndex> status topic. The topic strings are fixed at construction from the
 * device's TypeIndex. report reads the probe when present and publishes only when forced or when
 * the device reports a change. Output is retained plain values, a retained JSON document, or both,
 * per the payload format.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.mqtt.Config;
import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.dallelor.janoslib.externalio.Type28;

import java.util.Json;

public class MqttTempProbe
{
	private final MqttClient _mqttClient;
	private final Type28 _tempProbeDevice;
	private final Json _json = new Json();
	
	private final String _tempProbeTopicPrefix;
	private final String _celsiusTopicString;
	private final String _fahrenheitTopicString;
	
	public MqttTempProbe(MqttClient mqttClient, Type28 tempProbeDevice)
	{
		_mqttClient = mqttClient;
		_tempProbeDevice = tempProbeDevice;
			
		int channel = _tempProbeDevice.TypeIndex;
					
		_tempProbeTopicPrefix = String.format("%stempprobe/%d", MqttMain.DEVICE_STATUS_TOPIC_PREFIX, channel);
		_celsiusTopicString = String.format("%s/celsius", _tempProbeTopicPrefix);
		_fahrenheitTopicString = String.format("%s/fahrenheit", _tempProbeTopicPrefix);
	}
	
	public void report() throws Throwable
	{
		report(false);
	}
	
	public void report(boolean force) throws Throwable
	{
		try
		{
			if((null != _mqttClient) && (null != _tempProbeDevice) &&_tempProbeDevice.isPresent())
			{
				_tempProbeDevice.read();
				// With force true, the reading is published even when hasChanged() is false after
				// this read.
				if(force || _tempProbeDevice.hasChanged())
				{
					System.out.println("update temp probe: " + _tempProbeDevice.AddressString);
				
					// payload format: 1 = plain, 2 = json, 3 = both
					int payloadFormat = Config.getPayloadFormat();
					if((1 == payloadFormat) || (3 == payloadFormat))
					{
						// For example, 21.456 publishes "21.46 C", and the Fahrenheit reading gets
						// " F" in the same way.
						_mqttClient.publish(_celsiusTopicString, String.format("%.2f C", _tempProbeDevice.getTempC()).getBytes(), true);
						_mqttClient.publish(_fahrenheitTopicString, String.format("%.2f F", _tempProbeDevice.getTempF()).getBytes(), true);
					}	
					if((2 == payloadFormat) || (3 == payloadFormat))
					{
						updateJson();
					}
				}
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reuses the values from the last read(), and publishes the JSON object, kept across calls,
	 * retained at the prefix itself.
	 */
	private void updateJson()
	{
		try
		{
			_json.put("Celsius", String.format("%.2f C", _tempProbeDevice.getTempC()));
			_json.put("Fahrenheit", String.format("%.2f F", _tempProbeDevice.getTempF()));
			_mqttClient.publish(_tempProbeTopicPrefix, _json.toString().getBytes(), true);
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}

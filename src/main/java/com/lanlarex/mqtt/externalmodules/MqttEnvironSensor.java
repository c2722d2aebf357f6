/*
 * Publishes one environmental sensor's temperature, in both scales, and its humidity under an
 * environ/<TypeIndex> status topic. The topics are built once in the constructor. Each report call
 * checks presence, reads the device, then publishes retained plain values, one retained JSON
 * document, or both, per the payload format. No change check is made, so every call to report
 * publishes.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.mqtt.Config;
import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.dallelor.janoslib.externalio.Type7E;

import java.util.Json;

public class MqttEnvironSensor
{
	private final MqttClient _mqttClient;
	private final Type7E _environSensorDevice;
	private final Json _json = new Json();
	
	private final String _environTopicPrefix;
	private final String _celsiusTopicString;
	private final String _fahrenheitTopicString;
	private final String _humidityTopicString;
	
	public MqttEnvironSensor(MqttClient mqttClient, Type7E environSensorDevice)
	{
		_mqttClient = mqttClient;
		_environSensorDevice = environSensorDevice;
			
		int channel = _environSensorDevice.TypeIndex;
					
		// With TypeIndex 2 the prefix is <status prefix>environ/2, and the fields below append
		// /celsius, /fahrenheit and /humidity to it.
		_environTopicPrefix = String.format("%senviron/%d", MqttMain.DEVICE_STATUS_TOPIC_PREFIX, channel);
		_celsiusTopicString = String.format("%s/celsius", _environTopicPrefix);
		_fahrenheitTopicString = String.format("%s/fahrenheit", _environTopicPrefix);
		_humidityTopicString = String.format("%s/humidity", _environTopicPrefix);
	}
	
	public void report()
	{
		report(false);
	}

	public void report(boolean force)
	{
		try
		{
			// Does nothing when the client or device is null or the device is not present.
			if((null != _mqttClient) && (null != _environSensorDevice) &&_environSensorDevice.isPresent())
			{
				System.out.println("environ sensor device: " + _environSensorDevice.AddressString);
				// read() comes before the getters, so both payload forms below use this reading.
				_environSensorDevice.read();
				int channel = _environSensorDevice.TypeIndex;
						
				// payload format: 1 = plain, 2 = json, 3 = both
				int payloadFormat = Config.getPayloadFormat();
				if((1 == payloadFormat) || (3 == payloadFormat))
				{
					// Each value has two decimals and a unit suffix, so 21.456 becomes "21.46 C".
					_mqttClient.publish(_celsiusTopicString, (String.format("%.2f", _environSensorDevice.getTempC()) + " C").getBytes(), true);
					_mqttClient.publish(_fahrenheitTopicString, (String.format("%.2f", _environSensorDevice.getTempF()) + " F").getBytes(), true);
					_mqttClient.publish(_humidityTopicString, (String.format("%.2f", _environSensorDevice.getHumidity()) + " %").getBytes(), true);
				}
				if((2 == payloadFormat) || (3 == payloadFormat))
				{
					updateJson(channel);
				}
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reuses the values from the last read() without reading again, and publishes the kept JSON
	 * object retained at the prefix itself.
	 */
	private void updateJson(int channel)
	{
		try
		{
			_json.put("Celsius", (String.format("%.2f", _environSensorDevice.getTempC()) + " C"));
			_json.put("Fahrenheit", (String.format("%.2f", _environSensorDevice.getTempF()) + " F"));
			_json.put("Humidity", (String.format("%.2f", _environSensorDevice.getHumidity()) + " %"));
			_mqttClient.publish(_environTopicPrefix, _json.toString().getBytes(), true);
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}

/*
 * Publishes the four inputs of one ten-volt input module as raw, percentage and scaled values,
 * numbered across modules by TypeIndex. report reads the module and publishes only when forced or
 * changed; no commands are accepted.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.dallelor.janoslib.externalio.TypeFD;

public class MqttTenVoltInputs
{	
	private final MqttClient _mqttClient;
	private final TypeFD _tenVoltModule;
	
	public MqttTenVoltInputs(MqttClient mqttClient, TypeFD tenVoltModule)
	{
		_mqttClient = mqttClient;
		_tenVoltModule = tenVoltModule;
	}
		
	public void report()
	{
		report(false);
	}
		
	public void report(boolean force)
	{
		try
		{
			if((null != _mqttClient) && (null != _tenVoltModule) && _tenVoltModule.isPresent())
			{
				_tenVoltModule.read();
				if(force || _tenVoltModule.hasChanged())
				{
					System.out.println(String.format("typeIndex: %d", _tenVoltModule.TypeIndex));
					int index = _tenVoltModule.TypeIndex - 1;
					for(int i = 1; i <= 4; i++)
					{
						// TypeIndex 2 gives index 1, so that module's inputs publish as 5 to 8
						// (index * 4 + i).
						String channelTopic = MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tenvolt/inputs/" + (index * 4 + i);
						_mqttClient.publish(channelTopic + "/raw", String.valueOf(_tenVoltModule.getRawIn(i)).getBytes(), true);
						// The percentage is published as returned, with two decimals and a percent
						// sign, so 42.5 becomes "42.50 %".
						_mqttClient.publish(channelTopic + "/percentage", String.format("%.2f %%", _tenVoltModule.getPercentageInput(i)).getBytes(), true);
						_mqttClient.publish(channelTopic + "/scaled", String.format("%.2f %s", _tenVoltModule.getScaledInput(i), _tenVoltModule.getInputUnits(i)).getBytes(), true);
					}
				}
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}

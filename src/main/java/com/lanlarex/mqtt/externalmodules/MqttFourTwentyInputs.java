/*
 * Publishes the four analog inputs of one 4-20 module as retained raw, percentage and
 * scaled-with-units topics. report(force) reads the module on every call and publishes only when
 * forced or when the module reports a change. It does nothing if the client or the module is null
 * or the module is absent.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.dallelor.janoslib.externalio.TypeFE;

public class MqttFourTwentyInputs
{	
	private final MqttClient _mqttClient;
	private final TypeFE _fourTwentyModule;
	
	public MqttFourTwentyInputs(MqttClient mqttClient, TypeFE fourTwentyModule)
	{
		_mqttClient = mqttClient;
		_fourTwentyModule = fourTwentyModule;
	}
		
	public void report(boolean force)
	{
		try
		{
			if((null != _mqttClient) && (null != _fourTwentyModule) && _fourTwentyModule.isPresent())
			{
				_fourTwentyModule.read();
				if(force || _fourTwentyModule.hasChanged())
				{
					// inputs are numbered across modules, four per module
					int index = _fourTwentyModule.TypeIndex - 1;
					for(int i = 1; i <= 4; i++)
					{
						// With TypeIndex 2, index is 1 and the inputs publish as 5 to 8,
						// continuing the first module's 1 to 4.
						String channelTopic = MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "fourtwenty/inputs/" + (index * 4 + i);
						_mqttClient.publish(channelTopic + "/raw", String.valueOf(_fourTwentyModule.getRawIn(i)).getBytes(), true);
						_mqttClient.publish(channelTopic + "/percentage", String.format("%.2f %%", _fourTwentyModule.getPercentageInput(i) * 100).getBytes(), true);
						_mqttClient.publish(channelTopic + "/scaled", String.format("%.2f %s", _fourTwentyModule.getScaledInput(i), _fourTwentyModule.getInputUnits(i)).getBytes(), true);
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

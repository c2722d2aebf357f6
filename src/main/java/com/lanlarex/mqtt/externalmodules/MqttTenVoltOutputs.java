/*
 * Connects one ten-volt output module to MQTT both ways. report reads the module and publishes
 * raw, percentage and scaled values for its two channels under the device status prefix, numbering
 * outputs across modules. subscriptionUpdate parses set topics, maps the output number to this
 * module's channel, checks the percentage lies in 0 to 100, writes and commits it, then reports.
 * The constructor registers the instance with the client's subscription notifier.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.listeners.SubscriptionListener;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.dallelor.janoslib.externalio.TypeFD;
import com.dallelor.janoslib.logging.AppLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MqttTenVoltOutputs implements SubscriptionListener 
{
	/**
	 * Group 1 is the device segment and group 2 the output number; find() lets the match begin
	 * anywhere in the topic, and the last segment is checked separately by PERCENTAGE_PATTERN.
	 */
	private static final Pattern OUTPUTS_PATTERN = Pattern.compile("jnior/([\\d\\w-]+)/set/tenvolt/outputs/([\\d\\w-]+)/.*");
	private static final Pattern PERCENTAGE_PATTERN = Pattern.compile(".*/percentage");
	private final MqttClient _mqttClient;
	private final TypeFD _tenVoltModule;
	
	public MqttTenVoltOutputs(MqttClient mqttClient, TypeFD tenVoltModule)
	{
		_mqttClient = mqttClient;
		_mqttClient.getSubscriptionNotifier().add(this);
		_tenVoltModule = tenVoltModule;
	}
	
	public void report()
	{
		report(false);
	}
	
	/**
	 * Publishes only when the module is present and a fresh read reports a change, or when force
	 * is set; exceptions are printed and swallowed, so one failed publish skips the remaining
	 * values.
	 */
	public void report(boolean force)
	{
		try 
		{
			if (null != _mqttClient && null != _tenVoltModule && _tenVoltModule.isPresent())
			{
				_tenVoltModule.read();

				if (force || _tenVoltModule.hasChanged())
				{
					// the module index is 1-based so we subtract 1
					int index = _tenVoltModule.TypeIndex - 1;
					for (int channel = 1; channel <= 2; channel++)
					{
						// TypeIndex 2 gives index 1, so that module's channels 1 and 2 publish as
						// outputs 3 and 4.
						_mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tenvolt/outputs/" + (index * 2 + channel) + "/raw", String.valueOf(_tenVoltModule.getRawOut(channel)).getBytes(), true);
						_mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tenvolt/outputs/" + (index * 2 + channel) + "/percentage", String.format("%.2f %%", _tenVoltModule.getPercentageOutput(channel)).getBytes(), true);
						_mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tenvolt/outputs/" + (index * 2 + channel) + "/scaled", String.format("%.2f %s", _tenVoltModule.getScaledOutput(channel), _tenVoltModule.getOutputUnits(channel)).getBytes(), true);
					}					
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}



	@Override
	public boolean subscriptionUpdate(String topic, byte[] data) 
	{
		String topicValue = new String(data);
		System.out.println("match " + OUTPUTS_PATTERN.pattern() + ", " + topic);
		Matcher matcher = OUTPUTS_PATTERN.matcher(topic);
		boolean found = matcher.find();
		System.out.println(OUTPUTS_PATTERN.pattern() + " matched: " + found);
		if (found)
		{
			String outputString = matcher.group(2);
			if (!isNumeric(outputString))
			{
				throw new RuntimeException("error getting channel from " + topic);
			}
			else
			{
				// Outputs are numbered across modules, two per module: this module's own are
				// channels 1 and 2.
				int channel = Integer.parseInt(outputString) - (_tenVoltModule.TypeIndex - 1) * 2;
				System.out.println(String.format("channel: 0x%d", channel));
				
				matcher = PERCENTAGE_PATTERN.matcher(topic);
				found = matcher.find();
				System.out.println(PERCENTAGE_PATTERN.pattern() + " matched: " + found);
				// Output 4 on the module with TypeIndex 2 gives channel 4 - 2 = 2; numbers
				// belonging to other modules fall outside 1 to 2 and are ignored here.
				if (found && 1 <= channel && 2 >= channel)
				{
					try
					{
						double percentage = Double.valueOf(topicValue);
						if (0D > percentage ||
							100D < percentage)
						{
							throw new RuntimeException("Percentage out of range for " + topic + ": " + percentage);
						}
						_tenVoltModule.setChannelPercentage(channel - 1, percentage);
						_tenVoltModule.commit();
						report();
					}
					catch (Exception ex)
					{
						AppLog.error("error converting " + topicValue + " to a percentage", ex);
					}
				}
			}
		}		
		// Always false, so SubscriptionNotifier never counts this listener as having handled a
		// topic.
		return false;
	}
	
	private static boolean isNumeric(String s)
	{
    	boolean isNumeric = true;
    	int j = 0;
    	for (; isNumeric && j < s.length(); isNumeric &= Character.isDigit(s.charAt(j)), j++) { }
    	return isNumeric;
	}
}

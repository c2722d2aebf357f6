/*
 * Links one fourtwenty output module to MQTT. report reads the module and, when forced or changed,
 * publishes raw, percentage and scaled values for its two outputs, numbered across all such
 * modules. subscriptionUpdate takes .../set/fourtwenty/outputs/<n>/percentage commands and maps n
 * to this module's channel 1 or 2. It then sets and commits the percentage and republishes. Each
 * instance registers itself for subscriptions, so every module sees every command and skips
 * numbers that belong to others.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.listeners.SubscriptionListener;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.dallelor.janoslib.externalio.TypeFE;
import com.dallelor.janoslib.logging.AppLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MqttFourTwentyOutputs implements SubscriptionListener
{
	private static final Pattern OUTPUTS_PATTERN = Pattern.compile("jnior/([\\d\\w-]+)/set/fourtwenty/outputs/([\\d\\w-]+)/.*");
	private static final Pattern PERCENTAGE_PATTERN = Pattern.compile(".*/percentage");

	private final MqttClient _mqttClient;
	private final TypeFE _fourTwentyModule;
	
	public MqttFourTwentyOutputs(MqttClient mqttClient, TypeFE fourTwentyModule)
	{
		_mqttClient = mqttClient;
		_mqttClient.getSubscriptionNotifier().add(this);
		
		_fourTwentyModule = fourTwentyModule;
	}
		
	public void report()
	{
		report(false);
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
					// TypeIndex 2 gives index 1, so that module's outputs publish as numbers 3 and
					// 4 (index * 2 + i).
					int index = _fourTwentyModule.TypeIndex - 1;
					for(int i = 1; i <= 2; i++)
					{
						String channelTopic = MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "fourtwenty/outputs/" + (index * 2 + i);
						_mqttClient.publish(channelTopic + "/raw", String.valueOf(_fourTwentyModule.getRawOut(i)).getBytes(), true);
						// The value from getPercentageOutput is multiplied by 100, so 0.5
						// publishes "50.00 %".
						_mqttClient.publish(channelTopic + "/percentage", String.format("%.2f %%", _fourTwentyModule.getPercentageOutput(i) * 100).getBytes(), true);
						_mqttClient.publish(channelTopic + "/scaled", String.format("%.2f %s", _fourTwentyModule.getScaledOutput(i), _fourTwentyModule.getOutputUnits(i)).getBytes(), true);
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
	 * Always returns false, even after a command is applied. Percentage errors are logged, but a
	 * non-numeric output segment throws out of this method.
	 */
	@Override
	public boolean subscriptionUpdate(String topic, byte[] data)
	{
		String topicValue = new String(data);
		
    	System.out.println("match " + OUTPUTS_PATTERN.pattern() + ", " + topic);
    	Matcher m = OUTPUTS_PATTERN.matcher(topic);
    	boolean b = m.find();
    	System.out.println(OUTPUTS_PATTERN.pattern() + " matched: " + b);
		if(b)
		{
			String outputString = m.group(2);
			if(!isNumeric(outputString))
			{
				throw new RuntimeException("error getting channel from " + topic);
			}
			
			// outputs are numbered across modules, two per module: this module's own are channels 1 and 2
			int channel = Integer.parseInt(outputString) - (_fourTwentyModule.TypeIndex - 1) * 2;
			
			System.out.println(String.format("channel: 0x%d", channel));

			m = PERCENTAGE_PATTERN.matcher(topic);
	    	b = m.find();
	    	System.out.println(PERCENTAGE_PATTERN.pattern() + " matched: " + b);
	    	// A number that maps outside 1..2 belongs to another module and is skipped. For
	    	// example, output 3 on TypeIndex 2 gives 3 - 2 = 1.
	    	if(b && (1 <= channel) && (2 >= channel))
	    	{
		    	try
		    	{	
		    		double percentage = Double.valueOf(topicValue);
		    		// The payload must be a bare number from 0 to 100 inclusive; a value outside
		    		// that range throws, is caught below, and nothing is written.
		    		if((0d > percentage) || (100d < percentage))
		    		{
		    			throw new RuntimeException("Percentage out of range for " + topic + ": " + percentage);
		    		}
		    		// The module call takes a 0-based channel, so channel 1 becomes 0. After
		    		// commit(), report() without force republishes only if hasChanged() is true
		    		// after its read.
		    		_fourTwentyModule.setChannelPercentage(channel - 1, percentage);
		    		_fourTwentyModule.commit();
		    		
		    		report();
		    	}
		    	catch(Exception ex)
		    	{
		    		AppLog.error("error converting " + topicValue + " to a percentage", ex);
		    	}
	    	}
		}
		return false;
	}

	private static boolean isNumeric(String s)
	{
	    boolean isNumeric = true;
	    
	    for(int j = 0; isNumeric && j < s.length(); j++)
	    {
	        isNumeric &= Character.isDigit(s.charAt(j));
	    }
	    
		return isNumeric;
	}
}

/*
 * Bridges the unit's relay outputs and MQTT in both directions. Outgoing, reportCurrentStates, I/O
 * log events and $HourMeter registry changes each publish a channel's state and usage meter under
 * its status topic prefix. They go out as plain retained values, a retained JSON document, or
 * both, chosen by the configured payload format. Incoming commands on
 * .../set/digital/outputs/<output>/state topics become a state mask and a channel mask that JANOS
 * applies, either steady or pulsed. The constructor must run before anything publishes, since it
 * registers for subscriptions and fills the shared per-channel topic prefixes and JSON objects.
 */
package com.lanlarex.mqtt;

import com.lanlarex.mqtt.listeners.SubscriptionListener;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.lanlarex.registry.RegistryListener;
import com.dallelor.janoslib.iolog.DigitalOutputChannelEvent;
import com.dallelor.janoslib.iolog.IoChannelEvent;
import com.dallelor.janoslib.iolog.IoChannelLogListener;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Json;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayOutputs implements IoChannelLogListener, SubscriptionListener, RegistryListener
{
	/**
	 * Formats the last transition time for the JSON TransitionTime field, beside the raw
	 * millisecond value in TransitionTimestamp.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
	private static final Iolog IOLOG = new Iolog();
	
	protected static final Logger SUBSCRIPTION_LOG = Logger.getLogger(AssemblyInfo.getInstance().getName() + "_subscriptionupdates.log");
	
	/**
	 * Group 1 is the unit segment of the topic, which is not checked here. Group 2 is the output,
	 * either a channel number or a name that Config maps to a mask. A segment after the output is
	 * required, so .../outputs/3 alone does not match.
	 */
	private static final Pattern OUTPUTS_PATTERN = Pattern.compile("jnior/([\\d\\w-]+)/set/digital/outputs/([\\d\\w-]+)/.*");
	private static final Pattern STATE_PATTERN = Pattern.compile(".*/state");
	/**
	 * Captures the relay number in keys such as io/outputs/rout3/$HourMeter; the number is treated
	 * as a 1-based channel.
	 */
	private static final Pattern REGISTRY_OUTPUTS_PATTERN = Pattern.compile("io/outputs/rout(\\d+)/.*", Pattern.UNIX_LINES);
	
	/**
	 * Indexed by channel minus one, so entry 0 holds the status topic for output 1; only 16
	 * entries exist.
	 */
	private static final String ChannelPrefixes[] = new String[16];
		
	/**
	 * One JSON object per output, kept between updates, so a field not rewritten on a pass keeps
	 * its previous value. The transition fields are not rewritten when the I/O log has no matching
	 * entry.
	 */
	private static final Json JSONS[] = new Json[16];
			
	private final MqttClient _mqttClient;
	
	public RelayOutputs(MqttClient mqttClient)
	{
		_mqttClient = mqttClient;
		
		_mqttClient.getSubscriptionNotifier().add(this);
		
		System.out.println("mqttClient.getSubscriptionNotifier().size() = " + mqttClient.getSubscriptionNotifier().size());
		
		for(int i = 0; i < 16; i++)
		{
			// With status prefix P, output 1 becomes Pdigital/outputs/1, so topic numbering starts
			// at 1.
			ChannelPrefixes[i] = String.format("%sdigital/outputs/%d", MqttMain.DEVICE_STATUS_TOPIC_PREFIX, i + 1);
			JSONS[i] = new Json();
		}
	}
	
	public void reportCurrentStates()
	{
		int outputCount = UnitConfig.getOutputCount();
		// One bit per output, with bit 0 for output 1, read once so every channel in this pass
		// comes from the same snapshot.
		int outputStates = JANOS.getOutputStates();
		for(int i = 1; i <= outputCount; i++)
		{
			try
			{
				// payload format: 1 = plain, 2 = json, 3 = both
				int payloadFormat = Config.getPayloadFormat();
				if((1 == payloadFormat) || (3 == payloadFormat))
				{
					// For output 3 with outputStates 0b0100, shifting right by 2 and masking bit 0
					// gives true.
					boolean state = (1 == ((outputStates >> (i - 1)) & 1));
				
					_mqttClient.publish(String.format("%s/state", ChannelPrefixes[i - 1]), String.valueOf(state).getBytes(), true);
					
					// Output meters are numbered after the inputs, so output i uses meter i - 1 +
					// inputCount. The value is divided by 3,600,000 and shown with two decimals,
					// so 5,400,000 prints 1.50.
					long usageMeter = JANOS.getUsageMeter(i - 1 + UnitConfig.getInputCount());
					_mqttClient.publish(String.format("%s/usagemeter", ChannelPrefixes[i - 1]), String.format("%.2f", usageMeter / 3600000d).getBytes(), true);
				}
				if((2 == payloadFormat) || (3 == payloadFormat))
				{
					updateJsonForOutput(i);
				}
		    }
			catch(Exception ex) 
			{
				// A failure on one channel is printed and the loop goes on to the next.
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onIoChannelEvent(IoChannelEvent ioEvent)
	{
		try
		{
			System.out.println("output changed");
			// Any event type other than an output event throws ClassCastException here, which the
			// catch below prints.
			DigitalOutputChannelEvent digitalOutputEvent = (DigitalOutputChannelEvent)ioEvent;
			int payloadFormat = Config.getPayloadFormat();
			if((1 == payloadFormat) || (3 == payloadFormat))
			{
				// The plain values come from the event itself, while the JSON path below rereads
				// JANOS.
				_mqttClient.publish(String.format("%s/state", ChannelPrefixes[digitalOutputEvent.Channel - 1]), String.valueOf(digitalOutputEvent.State).getBytes(), true);
				_mqttClient.publish(String.format("%s/usagemeter", ChannelPrefixes[digitalOutputEvent.Channel - 1]), String.format("%.2f", digitalOutputEvent.UsageMeter / 3600000d).getBytes(), true);
			}
			if((2 == payloadFormat) || (3 == payloadFormat))
			{
				updateJsonForOutput(digitalOutputEvent.Channel);
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * True only if every character is a decimal digit; an empty string also returns true.
	 */
	private static boolean isNumeric(String s)
	{
	    boolean isNumeric = true;
	    
	    for(int j = 0; isNumeric && j < s.length(); j++)
	    {
	        isNumeric &= Character.isDigit(s.charAt(j));
	    }
	    
		return isNumeric;
	}
	
	/**
	 * Returns true only when a state command reached JANOS without error. Non-matching topics,
	 * out-of-range channels, topics without /state and failed calls all return false.
	 */
	@Override
	public boolean subscriptionUpdate(String topic, byte[] data)
	{
		String topicValue = new String(data);
		SUBSCRIPTION_LOG.info(topic + ": " + topicValue);

    	Matcher m = OUTPUTS_PATTERN.matcher(topic);
    	boolean b = m.find();
		if(b)
		{
			int channelMask = 0;
			String outputString = m.group(2);
			if(isNumeric(outputString))
			{
				int channel = Integer.parseInt(outputString);
				// Numeric outputs outside 1..output count are rejected before any bit is shifted.
				if((1 > channel) || (UnitConfig.getOutputCount() < channel))
				{
					return false;
				}
				channelMask = 1 << (channel - 1);
			}
			else
			{
				// A non-numeric output segment is looked up as a name, and the mask returned may
				// select several outputs.
				channelMask = Config.getOutputMask(outputString);	
			}
			System.out.println(String.format("channelMask: 0x%d", channelMask));
			
			int statesMask = channelMask;
			m = STATE_PATTERN.matcher(topic);
			b = m.find();
			if(b)
			{
				// The payload is split on spaces. Only true, high, on, set or 1 in the first word,
				// in any case, mean on; any other word means off.
				String[] parts = StringUtils.split(topicValue, " ");
				
				String newStateString = parts[0];
				boolean newState = ((null != newStateString) && ("true".equalsIgnoreCase(newStateString)
																|| "high".equalsIgnoreCase(newStateString)
																|| "on".equalsIgnoreCase(newStateString)
																|| "set".equalsIgnoreCase(newStateString)
																|| "1".equalsIgnoreCase(newStateString)));
				
				// For on, the state bits equal channelMask; for off, ~channelMask & channelMask
				// gives 0. Channel 3 "on" gives states 0b100 with mask 0b100, and "off" gives
				// states 0 with the same mask, so only output 3 changes.
				if(!newState)
				{
					statesMask = ~statesMask;
				}
				statesMask &= channelMask;
				System.out.println(String.format("set channelMask to 0x%d", statesMask));
				
				// an optional second value is the pulse duration in seconds
				if(1 < parts.length)
				{
					try
					{
						double duration = Double.valueOf(parts[1].trim());
						
						// "on 2.5" passes 2500, which is the duration times 1000 truncated to int.
						JANOS.setOutputPulsed(statesMask, channelMask, (int)(duration * 1000.0));
						
						return true;
					}
					catch(IOException | NumberFormatException ioex)
					{
						// A duration that does not parse is printed, no output changes, and the
						// method returns false below.
						ioex.printStackTrace();
					}
				}
				else
				{
					try
					{
						System.out.println(String.format("set 0x%d to 0x%d", channelMask, statesMask));
						JANOS.setOutputStates(statesMask, channelMask);
						return true;
					}
					catch(IOException ioex)
					{
						ioex.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reacts only to rout<N> keys ending in $HourMeter; other matching keys are ignored. The plain
	 * usage meter here is the registry string as stored, not divided and formatted as in the other
	 * paths.
	 */
	@Override
	public void registryKeyUpdated(String registryKeyName)
	{
		try
		{
			Matcher m = REGISTRY_OUTPUTS_PATTERN.matcher(registryKeyName);
	    	boolean b = m.find();
			if(b)
			{
				try
				{
					int channel = Integer.parseInt(m.group(1));
					if(registryKeyName.endsWith("$HourMeter"))
					{
						String regValue = JANOS.getRegistryString(registryKeyName, "");
						int payloadFormat = Config.getPayloadFormat();
						if((1 == payloadFormat) || (3 == payloadFormat))
						{
							_mqttClient.publish(String.format("%s/usagemeter", ChannelPrefixes[channel - 1]), regValue.getBytes());
						}
						if((2 == payloadFormat) || (3 == payloadFormat))
						{
							updateJsonForOutput(channel);
						}
					}
				}
				catch(Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			AppLog.error("error handling registry key update for " + registryKeyName + " in digital outputs", ex);
		}
	}

	/**
	 * Rebuilds one output's JSON from fresh JANOS readings and the I/O log, then publishes it
	 * retained to the channel prefix itself, with no /state suffix. channel is 1-based.
	 */
	private void updateJsonForOutput(int channel)
	{
		try
		{
			int channelIndex = channel - 1;
			int outputStates = JANOS.getOutputStates();
			boolean state = (1 == ((outputStates >> channelIndex) & 1));
			JSONS[channelIndex].put("State", String.valueOf(state));
		
			long usageMeter = JANOS.getUsageMeter(channelIndex + UnitConfig.getInputCount());
			JSONS[channelIndex].put("UsageMeter", String.format("%.2f", usageMeter / 3600000d));
		
			IOLOG.refresh();
			if(state)
			{
				// Looks up one logged transition into the current level, 1 when on and 0 when off.
				// If none is found, the previous timestamp fields remain in the object.
				long[] lastHightime = IOLOG.getOutputTransitions(channelIndex, 1, 1);
				if(0 < lastHightime.length)
				{
					JSONS[channelIndex].put("TransitionTimestamp", lastHightime[0]);
					JSONS[channelIndex].put("TransitionTime", DATE_FORMAT.format(lastHightime[0]));
				}
			}
			else
			{
				long[] lastLowtime = IOLOG.getOutputTransitions(channelIndex, 0, 1);
				if(0 < lastLowtime.length)
				{
					JSONS[channelIndex].put("TransitionTimestamp", lastLowtime[0]);
					JSONS[channelIndex].put("TransitionTime", DATE_FORMAT.format(lastLowtime[0]));
				}
			}
			_mqttClient.publish(ChannelPrefixes[channel - 1], JSONS[channelIndex].toString().getBytes(), true);
		}
	    catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}

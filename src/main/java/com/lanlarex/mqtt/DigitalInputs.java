/*
 * Publishes each digital input's state and usage meter over MQTT under a topic for each channel.
 * Config's payload format chooses plain values, one JSON object, or both. Values arrive by three
 * paths: reportCurrentStates covers every input at once, onIoChannelEvent handles each logged
 * change, and registryKeyUpdated handles hour-meter keys under io/inputs/din<n>/. The constructor
 * fills the shared static topic prefixes and JSON objects for 16 channels, which report and
 * updateJsonForInput index by channel minus one.
 */
package com.lanlarex.mqtt;

import com.lanlarex.mqtt.protocol.MqttClient;
import com.lanlarex.registry.RegistryListener;
import com.dallelor.janoslib.iolog.DigitalInputChannelEvent;
import com.dallelor.janoslib.iolog.IoChannelEvent;
import com.dallelor.janoslib.iolog.IoChannelLogListener;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;

import java.text.SimpleDateFormat;
import java.util.Json;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports the unit's digital inputs, the twin of RelayOutputs for the outputs.
 */
public class DigitalInputs implements IoChannelLogListener, RegistryListener
{
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
	private static final Iolog IOLOG = new Iolog();
	
	/**
	 * Case-sensitive, so only lowercase key names match; the group captures the number after din,
	 * so io/inputs/din4/$HourMeter gives 4.
	 */
	private static final Pattern REGISTRY_INPUTS_PATTERN = Pattern.compile("io/inputs/din(\\d+)/.*", Pattern.UNIX_LINES);
	
	/**
	 * Static and rebuilt by every constructor call; entry i holds the topic for channel i+1.
	 */
	private static final String ChannelPrefixes[] = new String[16];
		
	/**
	 * One reused object per channel, so each publish carries the keys last put for that channel.
	 * When the IO log returns no transition, the transition keys from an earlier publish are kept.
	 */
	private static final Json JSONS[] = new Json[16];
			
	private final MqttClient _mqttClient;
	
	public DigitalInputs(MqttClient mqttClient)
	{
		_mqttClient = mqttClient;
		
		for(int i = 0; i < 16; i++)
		{
			ChannelPrefixes[i] = String.format("%sdigital/inputs/%d", MqttMain.DEVICE_STATUS_TOPIC_PREFIX, i + 1);
			JSONS[i] = new Json();
		}
	}
	
	public void reportCurrentStates()
	{
		int inputStates = JANOS.getInputStates();
		for(int i = 1; i <= UnitConfig.getInputCount(); i++)
		{
			// Bit i-1 of the state word is input i, so with states 0b0010 input 2 is true and
			// input 1 false. The usage meter index is zero-based too.
			report(i, (1 == ((inputStates >> (i - 1)) & 1)), JANOS.getUsageMeter(i - 1));
		}
	}
	
	@Override
	public void onIoChannelEvent(IoChannelEvent ioEvent)
	{
		System.out.println("input changed");
		DigitalInputChannelEvent digitalInputEvent = (DigitalInputChannelEvent)ioEvent;
		// The event's Channel is passed unchanged, and report subtracts one from it, so it is
		// treated as one-based like the loop above.
		report(digitalInputEvent.Channel, digitalInputEvent.State, digitalInputEvent.UsageMeter);
	}
	
	private void report(int channel, boolean state, long usageMeter)
	{
		try
		{
			// payload format: 1 = plain, 2 = json, 3 = both
			int payloadFormat = Config.getPayloadFormat();
			if((1 == payloadFormat) || (3 == payloadFormat))
			{
				_mqttClient.publish(String.format("%s/state", ChannelPrefixes[channel - 1]), String.valueOf(state).getBytes(), true);
				// The meter is divided by 3,600,000 and shown with two decimals, so 5,400,000 is
				// published as 1.50.
				_mqttClient.publish(String.format("%s/usagemeter", ChannelPrefixes[channel - 1]), String.format("%.2f", usageMeter / 3600000d).getBytes(), true);
			}
			if((2 == payloadFormat) || (3 == payloadFormat))
			{
				updateJsonForInput(channel);
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void registryKeyUpdated(String registryKeyName)
	{
		try
		{
			Matcher m = REGISTRY_INPUTS_PATTERN.matcher(registryKeyName);
			// find() looks anywhere in the name, and the name must also end with $HourMeter, so
			// other keys under an input are ignored.
			if(m.find() && registryKeyName.endsWith("$HourMeter"))
			{
				int channel = Integer.parseInt(m.group(1));
				// The stored text is published as is, without the division that report applies, so
				// a key set to 3.25 publishes 3.25.
				String regValue = JANOS.getRegistryString(registryKeyName, "");
				int payloadFormat = Config.getPayloadFormat();
				if((1 == payloadFormat) || (3 == payloadFormat))
				{
					_mqttClient.publish(String.format("%s/usagemeter", ChannelPrefixes[channel - 1]), regValue.getBytes());
				}
				if((2 == payloadFormat) || (3 == payloadFormat))
				{
					updateJsonForInput(channel);
				}
			}
		}
		catch(Exception ex)
		{
			AppLog.error("error handling registry key update for " + registryKeyName + " in digital inputs", ex);
		}
	}

	private void updateJsonForInput(int channel)
	{
		try
		{
			int channelIndex = channel - 1;
			// The JSON path reads the live state again instead of taking the event's value.
			boolean state = (1 == ((JANOS.getInputStates() >> channelIndex) & 1));
			JSONS[channelIndex].put("State", String.valueOf(state));
			JSONS[channelIndex].put("UsageMeter", String.format("%.2f", JANOS.getUsageMeter(channelIndex) / 3600000d));
		
			IOLOG.refresh();
			// The log is refreshed first so that a transition just logged is included. Only the
			// first time returned for a transition into the current state is used.
			long[] lastTransition = IOLOG.getInputTransitions(channelIndex, state ? 1 : 0, 1);
			if(0 < lastTransition.length)
			{
				JSONS[channelIndex].put("TransitionTimestamp", lastTransition[0]);
				// The same time is put twice: as the raw number, and formatted with milliseconds
				// by DATE_FORMAT.
				JSONS[channelIndex].put("TransitionTime", DATE_FORMAT.format(lastTransition[0]));
			}
			_mqttClient.publish(ChannelPrefixes[channelIndex], JSONS[channelIndex].toString().getBytes(), true);
		}
	    catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}

/*
 * Links the two outputs of one FourTwentyModule to MQTT in both directions. report() refreshes the
 * module and publishes each output's raw value, percentage and scaled value with units.
 * subscriptionUpdate() accepts percentage commands, sets and commits the output, then calls
 * report() so the status topics show the new state. The constructor registers the instance as a
 * listener on the client. Output numbers on both paths count across modules, two per module, and
 * are derived from DeviceIndex.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.common.externalmodules.FourTwentyModule;
import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.logging.RollingFileLog;
import com.lanlarex.common.system.Application;
import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.lanlarex.mqtt.protocol.SubscriptionListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FourTwentyOutputs implements SubscriptionListener {

    protected static final Logger SUBSCRIPTION_LOG = RollingFileLog.getLogger(Application.getAppName() + "_subscriptionupdates.log");

    /**
     * Group 1, the segment after "jnior/", is never checked. Group 2 is the global output number;
     * the class admits letters and hyphens, so it is checked for digits separately.
     */
    private static final Pattern OUTPUTS_PATTERN = Pattern.compile("jnior/([\\d\\w-]+)/set/fourtwenty/outputs/([\\d\\w-]+)/.*");
    /**
     * Used with find(), so any topic that contains "/percentage" matches, not only one that ends
     * with it.
     */
    private static final Pattern PERCENTAGE_PATTERN = Pattern.compile(".*/percentage");

    private final MqttClient _mqttClient;
    private final FourTwentyModule _fourTwentyModule;

    public FourTwentyOutputs(MqttClient mqttClient, FourTwentyModule fourTwentyModule) {
        _mqttClient = mqttClient;
        _mqttClient.addSubscriptionListener(this);
        _fourTwentyModule = fourTwentyModule;
    }

    public void report() {
        try {
            if ((null != _mqttClient) && (null != _fourTwentyModule) && _fourTwentyModule.isPresent()) {
                _fourTwentyModule.update();
                int index = _fourTwentyModule.DeviceIndex - 1;
                for (int channel = 1; channel <= 2; channel += 1) {
                    // Global output number: DeviceIndex 2 gives index 1, so the loop publishes
                    // outputs 3 and 4 while the module getters take 0 and 1.
                    String channelTopic = MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "fourtwenty/outputs/" + ((index * 2) + channel);
                    _mqttClient.publish(channelTopic + "/raw", String.valueOf(_fourTwentyModule.getRawOut(channel-1)).getBytes(), true);
                    // The module value is multiplied by 100 before formatting, so 0.5 is published
                    // as "50.00 %".
                    _mqttClient.publish(channelTopic + "/percentage", String.format("%.2f %%", _fourTwentyModule.getPercentageOut(channel-1) * 100.0).getBytes(), true);
                    _mqttClient.publish(channelTopic + "/scaled", String.format("%.2f %s", _fourTwentyModule.getScaledOutput(channel-1), _fourTwentyModule.getOutputUnits(channel-1)).getBytes(), true);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean subscriptionUpdate(String topic, byte[] data) {
        String topicValue = new String(data);
        SUBSCRIPTION_LOG.info(topic + ": " + topicValue);
        System.out.println("match " + OUTPUTS_PATTERN.pattern() + ", " + topic);
        Matcher matcher = OUTPUTS_PATTERN.matcher(topic);
        boolean found = matcher.find();
        System.out.println(OUTPUTS_PATTERN.pattern() + " matched: " + found);
        if (found) {
            String outputString = matcher.group(2);
            // This throw sits outside any try, so a non-numeric output segment propagates out of
            // subscriptionUpdate to the client.
            if (!isNumeric(outputString))
                throw new RuntimeException("error getting channel from " + topic);
            // Outputs are numbered across modules, two per module: this module's own are channels
            // 1 and 2, passed on as 0-based.
            int channel = Integer.parseInt(outputString) - (_fourTwentyModule.DeviceIndex - 1) * 2;
            System.out.println(String.format("channel: 0x%d", channel));
            matcher = PERCENTAGE_PATTERN.matcher(topic);
            found = matcher.find();
            System.out.println(PERCENTAGE_PATTERN.pattern() + " matched: " + found);
            // Example: with DeviceIndex 2, topic output 4 gives channel 2 and is passed on as 1.
            // Topic output 1 gives -1 and is silently ignored, as is any topic without
            // "/percentage".
            if (found && (1 <= channel) && (2 >= channel)) {
                try {
                    // The payload must parse as a number from 0 to 100. A parse failure and an
                    // out-of-range value both land in the catch below and are only logged.
                    double percentage = Double.valueOf(topicValue);
                    if ((0.0 > percentage) || (100.0 < percentage))
                        throw new RuntimeException("Percentage out of range for " + topic + ": " + percentage);
                    _fourTwentyModule.setPercentageOutput(channel-1, percentage);
                    _fourTwentyModule.commit();
                    // Republishes every status topic for this module so subscribers see the
                    // committed value.
                    report();
                }
                catch (Exception ex) {
                    AppLog.error("error converting " + topicValue + " to a percentage", ex);
                }
            }
        }
        // Returns false on every path, whether or not the topic was acted on.
        return false;
    }

    /**
     * Returns true only if every character is a digit; the loop stops at the first non-digit. An
     * empty string would pass, but the pattern's + never yields one.
     */
    private static boolean isNumeric(String s) {
        boolean isNumeric = true;
        for (int j = 0; isNumeric && (j < s.length()); ++j)
            isNumeric &= Character.isDigit(s.charAt(j));
        return isNumeric;
    }

}

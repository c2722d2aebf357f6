/*
 * Publishes the four inputs of one TenVoltModule, each as a raw value, a percentage and a scaled
 * value with units. Inputs are numbered across modules. Nothing is sent when the client or module
 * is null or the module reports not present. Exceptions are printed to standard error rather than
 * thrown.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.common.externalmodules.TenVoltModule;
import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.MqttClient;

public class TenVoltInputs {

    private final MqttClient _mqttClient;
    private final TenVoltModule _tenVoltModule;

    public TenVoltInputs(MqttClient mqttClient, TenVoltModule tenVoltModule) {
        _mqttClient = mqttClient;
        _tenVoltModule = tenVoltModule;
    }

    public void report() {
        try {
            if ((null != _mqttClient) && (null != _tenVoltModule) && _tenVoltModule.isPresent()) {
                _tenVoltModule.update();
                System.out.println(String.format("typeIndex: %d", _tenVoltModule.DeviceIndex));
                // Inputs are numbered four per module: DeviceIndex 2 gives index 1, so channels 1
                // to 4 are published as inputs 5 to 8, while the getters take 0 to 3.
                int index = _tenVoltModule.DeviceIndex - 1;
                for (int channel = 1; channel <= 4; channel += 1) {
                    _mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tenvolt/inputs/" + ((index * 4) + channel) + "/raw", String.valueOf(_tenVoltModule.getRawIn(channel-1)).getBytes(), true);
                    // The percentage goes out through String.valueOf, so it is unrounded and has
                    // no unit suffix, unlike the scaled value.
                    _mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tenvolt/inputs/" + ((index * 4) + channel) + "/percentage", String.valueOf(_tenVoltModule.getPercentageIn(channel-1)).getBytes(), true);
                    _mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tenvolt/inputs/" + ((index * 4) + channel) + "/scaled", String.format("%.2f %s", _tenVoltModule.getScaledInput(channel-1), _tenVoltModule.getInputUnits(channel-1)).getBytes(), true);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

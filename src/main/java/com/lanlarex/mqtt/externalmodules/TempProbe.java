/*
 * Publishes one temperature probe reading as two text messages under topics keyed by the device's
 * DeviceIndex: Celsius and Fahrenheit, each with two decimals and a unit suffix. Nothing is sent
 * when the client or device is null or the device reports not present. Exceptions are printed to
 * standard error rather than thrown.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.common.externalmodules.TempProbeDevice;
import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.MqttClient;

public class TempProbe {

    private final MqttClient _mqttClient;
    private final TempProbeDevice _tempProbeDevice;

    public TempProbe(MqttClient mqttClient, TempProbeDevice tempProbeDevice) {
        _mqttClient = mqttClient;
        _tempProbeDevice = tempProbeDevice;
    }

    public void report() {
        try {
            if ((null != _mqttClient) && (null != _tempProbeDevice) && _tempProbeDevice.isPresent()) {
                System.out.println("temp probe device: " + _tempProbeDevice.DeviceAddressString);
                // Refreshed once before both getters, so the two messages come from the same
                // reading.
                _tempProbeDevice.update();
                int channel = _tempProbeDevice.DeviceIndex;
                _mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tempprobe/" + channel + "/celsius", (String.format("%.2f", _tempProbeDevice.getCelsius()) + " C").getBytes(), true);
                _mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "tempprobe/" + channel + "/fahrenheit", (String.format("%.2f", _tempProbeDevice.getFahrenheit()) + " F").getBytes(), true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

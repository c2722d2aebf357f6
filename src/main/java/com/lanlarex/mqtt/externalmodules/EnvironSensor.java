/*
 * Publishes one environmental sensor reading as three text messages under topics keyed by the
 * device's DeviceIndex: Celsius and Fahrenheit temperature and humidity, each with two decimals
 * and a unit suffix. Nothing is sent when the client or device is null or the device reports not
 * present. Any exception is printed to standard error rather than thrown, so a failed read never
 * reaches the caller.
 */
package com.lanlarex.mqtt.externalmodules;

import com.lanlarex.common.externalmodules.EnvironSensorDevice;
import com.lanlarex.mqtt.MqttMain;
import com.lanlarex.mqtt.protocol.MqttClient;

public class EnvironSensor {

    private final MqttClient _mqttClient;
    private final EnvironSensorDevice _environSensorDevice;

    public EnvironSensor(MqttClient mqttClient, EnvironSensorDevice environSensorDevice) {
        _mqttClient = mqttClient;
        _environSensorDevice = environSensorDevice;
    }

    public void report() {
        try {
            if ((null != _mqttClient) && (null != _environSensorDevice) && _environSensorDevice.isPresent()) {
                System.out.println("environ sensor device: " + _environSensorDevice.DeviceAddressString);
                // update() runs once before all three getters, so the three messages describe the
                // same refresh.
                _environSensorDevice.update();
                int channel = _environSensorDevice.DeviceIndex;
                // String.format uses the default locale, so the decimal separator follows the
                // platform setting, and getBytes() uses the default charset.
                _mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "environ/" + channel + "/celsius", (String.format("%.2f", _environSensorDevice.getCelsius()) + " C").getBytes(), true);
                _mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "environ/" + channel + "/fahrenheit", (String.format("%.2f", _environSensorDevice.getFahrenheit()) + " F").getBytes(), true);
                _mqttClient.publish(MqttMain.DEVICE_STATUS_TOPIC_PREFIX + "environ/" + channel + "/humidity", (String.format("%.2f", _environSensorDevice.getHumidity()) + " %").getBytes(), true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

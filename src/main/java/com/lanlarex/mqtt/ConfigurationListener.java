/*
 * Callback that Config calls on MqttMain after a configuration change.
 */
package com.lanlarex.mqtt;

public interface ConfigurationListener {
    public void configurationUpdated();
}

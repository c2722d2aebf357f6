/*
 * Callback interface that receives the name of a registry key that was updated.
 */
package com.lanlarex.registry;

public interface RegistryListener {
    public void registryKeyUpdated(String keyName);
}

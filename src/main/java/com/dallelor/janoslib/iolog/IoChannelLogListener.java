package com.dallelor.janoslib.iolog;

/**
 * Receives an event for each transition of an I/O channel in the unit's I/O log.
 */
public interface IoChannelLogListener {

    void onIoChannelEvent(IoChannelEvent ioEvent);
}

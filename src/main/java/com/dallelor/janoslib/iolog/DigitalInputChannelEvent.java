/*
 * An input transition event, carrying its 1-based channel number.
 */
package com.dallelor.janoslib.iolog;

public class DigitalInputChannelEvent extends IoChannelEvent {

    public DigitalInputChannelEvent(int channel, boolean state, long usageMeter) {
        super(channel, state, usageMeter);
    }
}

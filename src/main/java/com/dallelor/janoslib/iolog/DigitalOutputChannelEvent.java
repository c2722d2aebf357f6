/*
 * A relay output transition event, carrying its 1-based channel number.
 */
package com.dallelor.janoslib.iolog;

public class DigitalOutputChannelEvent extends IoChannelEvent {

    public DigitalOutputChannelEvent(int channel, boolean state, long usageMeter) {
        super(channel, state, usageMeter);
    }
}

package com.dallelor.janoslib.iolog;

/**
 * One transition of an I/O channel: the 1-based channel, its new state and the channel's usage
 * meter in milliseconds of on-time.
 */
public abstract class IoChannelEvent {

    public final int Channel;
    public final boolean State;
    public final long UsageMeter;

    protected IoChannelEvent(int channel, boolean state, long usageMeter) {
        Channel = channel;
        State = state;
        UsageMeter = usageMeter;
    }
}

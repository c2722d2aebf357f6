/*
 * Supplies IoLogMonitor with the digital input count, the input transitions and the input events.
 */
package com.dallelor.janoslib.iolog;

import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;

/**
 * Fires a DigitalInputChannelEvent for each transition of the unit's digital inputs.
 */
public class DigitalInputsIoLogMonitor extends IoLogMonitor {

    @Override
    protected int getChannelCount() {
        // start() reads this once to size the per-channel state.
        return UnitConfig.getInputCount();
    }

    @Override
    protected long[] getTransitions(Iolog iolog, int channelIndex, int state, int count) {
        return iolog.getInputTransitions(channelIndex, state, count);
    }

    @Override
    protected IoChannelEvent createEvent(int channelIndex, boolean state) {
        // Channel numbers are 1-based, and an input's usage meter sits at its own 0-based index.
        return new DigitalInputChannelEvent(channelIndex + 1, state, JANOS.getUsageMeter(channelIndex));
    }
}

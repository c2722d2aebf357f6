package com.dallelor.janoslib.iolog;

import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;

/**
 * Fires a DigitalOutputChannelEvent for each transition of the unit's relay outputs.
 */
public class DigitalOutputsIoLogMonitor extends IoLogMonitor {

    @Override
    protected int getChannelCount() {
        return UnitConfig.getOutputCount();
    }

    @Override
    protected long[] getTransitions(Iolog iolog, int channelIndex, int state, int count) {
        return iolog.getOutputTransitions(channelIndex, state, count);
    }

    /**
     * Usage meters count the inputs first, so output n's is at n - 1 + the input count.
     */
    @Override
    protected IoChannelEvent createEvent(int channelIndex, boolean state) {
        return new DigitalOutputChannelEvent(channelIndex + 1, state, JANOS.getUsageMeter(channelIndex + UnitConfig.getInputCount()));
    }
}

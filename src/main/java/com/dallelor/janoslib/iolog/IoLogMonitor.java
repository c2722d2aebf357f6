package com.dallelor.janoslib.iolog;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.system.Iolog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Follows the unit's I/O log on its own thread and fires one event for each new transition of its
 * channels, oldest first. Transitions from before start() are not reported.
 */
public abstract class IoLogMonitor implements Runnable {

    private static final int POLL_MILLISECONDS = 250;

    /**
     * The most transitions of one channel and state taken from the log in one pass.
     */
    private static final int TRANSITIONS_PER_PASS = 32;

    private final Iolog _iolog = new Iolog();
    private final ArrayList<IoChannelLogListener> _listeners = new ArrayList<>();
    private long[] _lastTransitionTimes;

    public void addIoChannelLogEventListener(IoChannelLogListener listener) {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }

    public void start() {
        _lastTransitionTimes = new long[getChannelCount()];
        Arrays.fill(_lastTransitionTimes, System.currentTimeMillis());
        Thread thread = new Thread(this);
        thread.setName(getClass().getName());
        thread.setDaemon(true);
        thread.start();
    }

    protected abstract int getChannelCount();

    /**
     * The times when the channel went to the state, newest first.
     */
    protected abstract long[] getTransitions(Iolog iolog, int channelIndex, int state, int count);

    protected abstract IoChannelEvent createEvent(int channelIndex, boolean state);

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(POLL_MILLISECONDS);
                _iolog.refresh();
                for (int channelIndex = 0; channelIndex < _lastTransitionTimes.length; channelIndex++) {
                    reportNewTransitions(channelIndex);
                }
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                AppLog.error("error following the io log", ex);
            }
        }
    }

    private void reportNewTransitions(int channelIndex) {
        // each transition as its time and new state, oldest first
        ArrayList<long[]> transitions = new ArrayList<>();
        for (int state = 0; state <= 1; state++) {
            for (long time : getTransitions(_iolog, channelIndex, state, TRANSITIONS_PER_PASS)) {
                if (time > _lastTransitionTimes[channelIndex]) {
                    transitions.add(new long[] { time, state });
                }
            }
        }
        transitions.sort((a, b) -> Long.compare(a[0], b[0]));

        IoChannelLogListener[] listeners;
        synchronized (_listeners) {
            listeners = _listeners.toArray(new IoChannelLogListener[0]);
        }
        for (long[] transition : transitions) {
            _lastTransitionTimes[channelIndex] = transition[0];
            IoChannelEvent event = createEvent(channelIndex, 1 == transition[1]);
            for (IoChannelLogListener listener : listeners) {
                listener.onIoChannelEvent(event);
            }
        }
    }
}

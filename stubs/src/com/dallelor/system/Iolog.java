/*
 * Stand-in for the unit's I/O log reader: refresh() takes a copy of the transitions that the
 * stand-in OS (JANOS) logged, and the getters search that copy.
 */
package com.dallelor.system;

import java.util.ArrayList;

public class Iolog {

	private long[][] _entries = new long[0][];

	public void refresh() {
		_entries = JANOS.getIoLog();
	}

	/**
	 * The times when input channelIndex (0-based) went to state (0 or 1), newest first, at most
	 * count of them.
	 */
	public long[] getInputTransitions(int channelIndex, int state, int count) {
		return getTransitions(0, channelIndex, state, count);
	}

	public long[] getOutputTransitions(int channelIndex, int state, int count) {
		return getTransitions(1, channelIndex, state, count);
	}

	private long[] getTransitions(int output, int channelIndex, int state, int count) {
		ArrayList<Long> times = new ArrayList<Long>();
		long[][] entries = _entries;
		for (int n = entries.length - 1; 0 <= n && times.size() < count; n--) {
			if (output == entries[n][1] && channelIndex == entries[n][2] && state == entries[n][3]) {
				times.add(entries[n][0]);
			}
		}
		long[] result = new long[times.size()];
		for (int n = 0; n < result.length; n++) {
			result[n] = times.get(n);
		}
		return result;
	}
}

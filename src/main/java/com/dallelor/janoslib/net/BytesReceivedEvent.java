package com.dallelor.janoslib.net;

import java.util.EventObject;

/**
 * Tells that a connection received bytes.
 */
public class BytesReceivedEvent extends EventObject {

    public BytesReceivedEvent(Object source) {
        super(source);
    }
}

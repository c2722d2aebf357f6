package com.dallelor.janoslib.net;

import java.util.EventObject;

/**
 * Bytes that a connection received.
 */
public class BytesReceivedEvent extends EventObject {

    private final byte[] _bytes;

    public BytesReceivedEvent(Object source, byte[] bytes) {
        super(source);
        _bytes = bytes;
    }

    public byte[] getBytes() {
        return _bytes;
    }
}

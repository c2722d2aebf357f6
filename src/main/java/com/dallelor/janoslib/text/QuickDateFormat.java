package com.dallelor.janoslib.text;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date format that may be shared between threads.
 */
public class QuickDateFormat {

    private final SimpleDateFormat _dateFormat;

    public QuickDateFormat(String pattern) {
        _dateFormat = new SimpleDateFormat(pattern);
    }

    public String format(long millis) {
        synchronized (_dateFormat) {
            return _dateFormat.format(new Date(millis));
        }
    }
}

package com.dallelor.janoslib.system;

import java.util.ArrayList;

/**
 * One release of an application: its version, its date and what it changed.
 */
public class ReleaseInfo {

    public final String Version;
    public final String Date;
    public final ArrayList<String> Notes = new ArrayList<>();

    public ReleaseInfo(String version, String date) {
        Version = version;
        Date = date;
    }

    public ReleaseInfo addNote(String note) {
        Notes.add(note);
        return this;
    }
}

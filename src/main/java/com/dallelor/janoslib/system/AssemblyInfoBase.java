package com.dallelor.janoslib.system;

/**
 * Describes an application: its name, version, build time and release notes. The application's
 * own subclass fills the fields and keeps its single instance in INSTANCE.
 */
public abstract class AssemblyInfoBase {

    public static AssemblyInfoBase INSTANCE;

    public String NAME;
    public String VERSION;
    public String BUILD_TIME;
    public ReleaseInfo[] RELEASE_NOTES;

    public String getName() {
        return NAME;
    }
}

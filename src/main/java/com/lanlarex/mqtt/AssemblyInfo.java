/*
 * Gives the base class this application's identity: a fixed application id, name, version and
 * build strings, and a release history built as chained ReleaseInfo entries. The constructor is
 * private, so getInstance is the only way to get the object; it builds it on first call and keeps
 * it in the inherited INSTANCE field.
 */
package com.lanlarex.mqtt;

import com.dallelor.janoslib.system.AssemblyInfoBase;
import com.dallelor.janoslib.system.ReleaseInfo;

public class AssemblyInfo extends AssemblyInfoBase {
    
	/**
	 * MqttMain passes this id to the MessagePumpAppHandler that carries the get-status, connect,
	 * publish and other command listeners.
	 */
	public static final int APP_ID = 1600;

    /**
     * Fills fields inherited from AssemblyInfoBase instead of declaring its own, so the base class
     * can read them through its getters, such as the getName call MqttMain uses to name its log
     * file.
     */
    private AssemblyInfo() {
        this.NAME                   = "mqtt";
		this.VERSION = "5.0./*//*/610";
		this.BUILD_TIME             = "build-time:02/06/25 12:27 EST";
		// Entries run oldest to newest. Each addNote returns the same ReleaseInfo, so one entry
		// can chain several notes before the comma that ends it.
		this.RELEASE_NOTES          = new ReleaseInfo[] {
			new ReleaseInfo("1.0", "19 nov 2018").addNote("initial release"),
			new ReleaseInfo("1.1", "19 dec 2018").addNote("added web page for configuration and simple status"),
			new ReleaseInfo("1.2", "03 jan 2019")
				.addNote("button control from the web page to connect and disconnect")
				.addNote("hostname will report on change")
				.addNote("last will implemented")
				.addNote("all io information uses publish retention to ensure new mqtt clients get the last known information")
				.addNote("all io information is reported on application start-up"),
			new ReleaseInfo("1.3", "17 jan 2019")
				.addNote("enhancing library options"),
			new ReleaseInfo("1.4", "09 apr 2019")
				.addNote("debugging memory issue"),
			new ReleaseInfo("2.0", "10 apr 2019")
				.addNote("resolved memory leak when adding published topic names to array list.  using hashtable now instead."),
			new ReleaseInfo("3.0", "15 jan 2020")
				.addNote("reboot not needed on device name change")
				.addNote("contains() was causing topic subscriptions to be slow")
				.addNote("unsubscribe from old device group names when they change")
				.addNote("unsubscribe from old hostname when it changes")
				.addNote("gray out the web page when the app isnt running")
				.addNote("implement the username and password")
				.addNote("implement 10v modules")
				.addNote("implement temperature probes")
				.addNote("implement environmental modules"),
			new ReleaseInfo("3.1", "10 feb 2021")
				.addNote("rebuild for logging update"),
            new ReleaseInfo("3.2", "10 nov 2021")
                .addNote("more janoslib changes")
                .addNote("fixed an issue with the mqtt packet legth field.  the length was not being encoded correctly."),
            new ReleaseInfo("4.0", "05 jan 2022")
                .addNote("adding back the modules after janoslib changes"),
            new ReleaseInfo("4.1", "28 jun 2022")
                .addNote("updating for chnages to janoslib"),
            new ReleaseInfo("4.2", "15 jul 2022")
                .addNote("making digital input and relay output format configurable, either topic per value or use json"),
            new ReleaseInfo("4.3", "20 may 2024")
                .addNote("extending JanosApplication")
                .addNote("usage meter updates were still publishing JSON topics wven if the JSON format was not selected"),
            new ReleaseInfo("4.4", "14 jan 2025")
                .addNote("message queue growth issue"),
			new ReleaseInfo("5.0", "28 jan 2025")
				.addNote("mqtt protocol rewrite"),
        };
    }

    /**
     * MqttMain calls this from a static field initializer and from main, so the first of those
     * calls creates the instance and every later one returns that same object.
     */
    public static AssemblyInfoBase getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new AssemblyInfo();
        }
        return INSTANCE;
    }
    
}

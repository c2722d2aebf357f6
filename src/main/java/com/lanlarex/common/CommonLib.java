/*
 * Fills in the assembly description kept by the base class: name, version and build strings, plus
 * release notes listed oldest first with one note per release.
 */
package com.lanlarex.common;

import com.lanlarex.common.system.AssemblyBase;
import com.lanlarex.common.system.ReleaseInfo;

public class CommonLib extends AssemblyBase {

    public CommonLib() {
        NAME = "INTEG.CommonLib";
        VERSION = "2.0./*//*/125";
        BUILD_TIME = "build-time:01/21/20 13:18 -05:00";

        RELEASE_NOTES = new ReleaseInfo[] {
            new ReleaseInfo("1.0", "19 oct 2019")
                .addNote("initial release"),
            new ReleaseInfo("2.0", "16 jan 2020")
                .addNote("added external device classes")
        };
    }
}

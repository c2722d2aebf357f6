package com.dallelor.janoslib;

public class JanosLib {

    private static final String VERSION = "25.1./*//*/3561";
    private static final String BUILD_TIME = "build-time:02/06/25 10:48 EST";

    public static String getVersion() {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < VERSION.length(); n++) {
            char ch = VERSION.charAt(n);
            if ('+' != ch && '/' != ch && '*' != ch) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Returns everything after the first colon, keeping the leading space; with no colon, indexOf
     * gives -1 and the whole constant is returned.
     */
    public static String getBuildTime() {
        int colonPos = BUILD_TIME.indexOf(":");
        return BUILD_TIME.substring(colonPos + 1);
    }

}

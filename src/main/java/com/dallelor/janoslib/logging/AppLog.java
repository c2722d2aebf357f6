package com.dallelor.janoslib.logging;

import com.dallelor.janoslib.system.AssemblyInfoBase;

/**
 * The application's log: each line is printed on the console and written to the log file named
 * after the application, <name>.log.
 */
public class AppLog {

    public static void info(String message) {
        System.out.println(message);
        getLogger().info(message);
    }

    public static void warn(String message) {
        System.out.println("WARN " + message);
        getLogger().warn(message);
    }

    public static void error(Throwable ex) {
        System.out.println("ERROR " + ex);
        getLogger().error(ex);
    }

    public static void error(String message, Throwable ex) {
        System.out.println("ERROR " + message + ": " + ex);
        getLogger().error(message, ex);
    }

    private static Logger getLogger() {
        AssemblyInfoBase assemblyInfo = AssemblyInfoBase.INSTANCE;
        return Logger.getLogger((null == assemblyInfo ? "application" : assemblyInfo.getName()) + ".log");
    }
}

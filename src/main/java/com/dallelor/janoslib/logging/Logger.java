package com.dallelor.janoslib.logging;

import com.dallelor.janoslib.text.QuickDateFormat;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * A log file: one Logger a file name, each line with its time and level. A file that can't be
 * written is passed over, and the application goes on.
 */
public class Logger {

    private static final Hashtable<String, Logger> LOGGERS = new Hashtable<>();
    private static final QuickDateFormat DATE_FORMAT = new QuickDateFormat("MM/dd/yy HH:mm:ss.SSS");

    private final String _fileName;

    private Logger(String fileName) {
        _fileName = fileName;
    }

    public static Logger getLogger(String fileName) {
        synchronized (LOGGERS) {
            Logger logger = LOGGERS.get(fileName);
            if (null == logger) {
                logger = new Logger(fileName);
                LOGGERS.put(fileName, logger);
            }
            return logger;
        }
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void error(Throwable ex) {
        log("ERROR", String.valueOf(ex), ex);
    }

    public void error(String message, Throwable ex) {
        log("ERROR", message, ex);
    }

    private synchronized void log(String level, String message, Throwable ex) {
        try (PrintWriter out = new PrintWriter(new FileWriter(_fileName, true))) {
            out.println(String.format("%s %s %s", DATE_FORMAT.format(System.currentTimeMillis()), level, message));
            if (null != ex) {
                ex.printStackTrace(out);
            }
        } catch (IOException ex1) {
            // the log can't be written here
        }
    }
}

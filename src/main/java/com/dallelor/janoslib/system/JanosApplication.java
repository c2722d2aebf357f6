/*
 * Runs an application's lifecycle on the caller's thread. exec() logs the start, optionally takes
 * a process-wide lock file, starts a daemon watchdog thread, and then calls init() and run() in
 * that order. The watchdog reads the last feed time that feedWatchdog() writes, and only logs a
 * warning when that time is stale.
 */
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.logging.AppLog;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * Base of an application: exec() starts it with init() and run(), once it is sure that no other
 * instance runs where the application asks for that, and arms a watchdog that run() feeds.
 */
public abstract class JanosApplication {

    private static final long WATCHDOG_PERIOD = 60 * 1000L;

    /**
     * Held while the process lives, so a second instance finds the lock taken.
     */
    private static FileLock _instanceLock;

    /**
     * Volatile because the application thread writes it and the watchdog thread reads it.
     */
    private volatile long _lastFeedTime = System.currentTimeMillis();

    public boolean shouldPreventDuplicateInstance() {
        return false;
    }

    public abstract void init(String[] args);

    public abstract void run() throws InterruptedException;

    protected void feedWatchdog() {
        _lastFeedTime = System.currentTimeMillis();
    }

    public static void exec(final JanosApplication app, AssemblyInfoBase assemblyInfo, String[] args) throws InterruptedException {
        final String name = assemblyInfo.getName();
        AppLog.info("starting " + name);
        // Short-circuits, so the lock file is only touched when the subclass asks for it.
        if (app.shouldPreventDuplicateInstance() && !lockInstance(name)) {
            AppLog.warn(name + " is already running, this instance exits");
            return;
        }

        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(WATCHDOG_PERIOD);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    long unfed = System.currentTimeMillis() - app._lastFeedTime;
                    // Checked once per period: a feed 61 s before a check logs a 61-second
                    // warning, and the warning repeats each period until run() feeds again.
                    if (WATCHDOG_PERIOD < unfed) {
                        AppLog.warn(String.format("%s has not fed its watchdog for %d seconds", name, unfed / 1000));
                    }
                }
            }
        });
        watchdog.setName(name + " watchdog");
        watchdog.setDaemon(true);
        watchdog.start();

        app.init(args);
        app.run();
    }

    private static boolean lockInstance(String name) {
        File lockFile = new File(System.getProperty("java.io.tmpdir"), name + ".lock");
        try {
            FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock gives null when another process holds the lock; the channel stays open
            // through _instanceLock.
            _instanceLock = channel.tryLock();
            return null != _instanceLock;
        } catch (IOException | OverlappingFileLockException ex) {
            // An I/O failure also counts as a running instance, so exec() returns.
            return false;
        }
    }
}

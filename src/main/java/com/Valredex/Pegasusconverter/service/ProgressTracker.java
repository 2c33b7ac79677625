/*
 * Holds shared progress state for background conversion jobs in a static concurrent map keyed by
 * job id. create registers a job's state. Its volatile fields let a worker thread and readers
 * exchange counters and pause or cancel flags without locks, while the bounded log is guarded by
 * the state's monitor. Readers take immutable ProgressInfo snapshots, and a worker calls
 * checkPauseOrCancel to wait out a pause or learn it must stop.
 */
package com.Valredex.Pegasusconverter.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressTracker {

	/**
	 * Immutable copy of one job's state; recentLog is a separate list, so later log lines don't
	 * appear in it.
	 */
	public record ProgressInfo(
		    int converted, int skipped, int errors, int total,
		    boolean done, boolean cancelled, boolean paused,
		    String currentFile, String outputPath,
		    String format,
		    List<String> recentLog
		) {}

    /** Central map: jobId → ProgressState. */
    public static final Map<String, ProgressState> map = new ConcurrentHashMap<>();

    /**
     * Each field is read or written on its own. The log deque is touched only inside the
     * synchronized methods.
     */
    public static class ProgressState {
        public volatile int    converted    = 0;
        public volatile int    skipped      = 0;
        public volatile int    errors       = 0;
        public volatile int    total        = 0;
        public volatile boolean done        = false;
        public volatile boolean cancelled   = false;
        public volatile boolean paused      = false;
        public volatile String currentFile  = "";
        public volatile String outputPath   = "";
        public volatile String format       = "";
        private final Deque<String> log = new ArrayDeque<>();
        private static final int MAX_LOG = 200;

        public synchronized void addLog(String line) {
            // Once 200 lines are held, the oldest is dropped before each append, so the log keeps
            // the latest 200.
            if (log.size() >= MAX_LOG) log.pollFirst();
            log.addLast(line);
        }

        public synchronized List<String> getLog() {
            return new ArrayList<>(log);
        }

        /**
         * Fields are read one at a time, so a snapshot can mix values from slightly different
         * moments.
         */
        public ProgressInfo snapshot() {
            return new ProgressInfo(
                    converted, skipped, errors, total,
                    done, cancelled, paused,
                    currentFile, outputPath, format,
                    getLog()
            );
        }
    }

    /**
     * Registering the same job id again replaces the earlier state in the map.
     */
    public static ProgressState create(String jobId, int total, String format, String outputPath) {
        ProgressState s = new ProgressState();
        s.total      = total;
        s.format     = format;
        s.outputPath = outputPath;
        map.put(jobId, s);
        return s;
    }

    public static boolean isCancelled(String jobId) {
        ProgressState s = map.get(jobId);
        // An unknown job id counts as not cancelled.
        return s != null && s.cancelled;
    }

    public static boolean isPaused(String jobId) {
        ProgressState s = map.get(jobId);
        // An unknown job id counts as not paused.
        return s != null && s.paused;
    }

    /**
     * Blocks until the job is resumed or cancelled.
     * Returns true if the job was cancelled, or the thread was interrupted while waiting.
     */
    public static boolean checkPauseOrCancel(String jobId, ProgressState ps) {
        if (ps.cancelled) return true;
        // The flags are polled every 200 ms. Clearing paused resumes the job, and setting
        // cancelled ends the wait.
        while (ps.paused && !ps.cancelled) {
            // On interrupt the thread's interrupt flag is restored and the job is treated as
            // cancelled.
            try { Thread.sleep(200); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return true; }
        }
        return ps.cancelled;
    }
}

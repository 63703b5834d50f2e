/*
 * Records SystemClock.elapsedRealtime on each addSplit, and dumpToLog logs the differences between
 * neighbouring splits plus the total since construction.
 */
package com.fenvaza.mallcomm;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Times the steps of one operation, like android.util.TimingLogger: splits are added as the steps
 * end, and dumpToLog writes each step's time and the total to the log under the tag.
 */
public class PerfTrace {
    private final String tag;
    private final String label;
    private final ArrayList<Long> splits = new ArrayList<>();
    private final ArrayList<String> splitLabels = new ArrayList<>();

    public PerfTrace(String tag, String label) {
        this.tag = tag;
        this.label = label;
        // This unlabelled first split is the start time that the first step and the total are
        // measured from.
        addSplit(null);
    }

    public void addSplit(String splitLabel) {
        splits.add(SystemClock.elapsedRealtime());
        splitLabels.add(splitLabel);
    }

    public void dumpToLog() {
        Log.d(tag, label + ": begin");
        final long first = splits.get(0);
        long now = first;
        for (int i = 1; i < splits.size(); i++) {
            now = splits.get(i);
            Log.d(tag, label + ":      " + (now - splits.get(i - 1)) + " ms, " + splitLabels.get(i));
        }
        // For example, splits at 100, 150 and 230 ms log steps of 50 and 80 ms and a total of 130
        // ms; with no split added after the constructor, the total is 0.
        Log.d(tag, label + ": end, " + (now - first) + " ms");
    }
}

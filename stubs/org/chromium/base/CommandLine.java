// Stand-in for the Chromium engine's org.chromium.base.CommandLine: the browser's command-line switches,
// kept in memory where the engine (and a test) can read them.
package org.chromium.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CommandLine {
    private static CommandLine sCommandLine;

    private final LinkedHashMap<String, String> mSwitches = new LinkedHashMap<String, String>();
    private final ArrayList<String> mArgs = new ArrayList<String>();

    /** Starts a fresh command line holding the given switches and arguments (args may be null). */
    public static synchronized void init(String[] args) {
        sCommandLine = new CommandLine();
        if (args != null) {
            sCommandLine.appendSwitchesAndArguments(args);
        }
    }

    public static synchronized CommandLine getInstance() {
        if (sCommandLine == null) {
            sCommandLine = new CommandLine();
        }
        return sCommandLine;
    }

    /** "--name=value" and "--name" become switches, anything else an argument; empty items are skipped. */
    public synchronized void appendSwitchesAndArguments(String[] array) {
        for (String item : array) {
            if (item == null || item.isEmpty()) {
                continue;
            }
            if (item.startsWith("--") && item.length() > 2) {
                int eq = item.indexOf('=');
                if (eq < 0) {
                    mSwitches.put(item.substring(2), "");
                } else {
                    mSwitches.put(item.substring(2, eq), item.substring(eq + 1));
                }
            } else {
                mArgs.add(item);
            }
        }
    }

    public synchronized void appendSwitchWithValue(String name, String value) {
        mSwitches.put(name, value == null ? "" : value);
    }

    public synchronized boolean hasSwitch(String name) {
        return mSwitches.containsKey(name);
    }

    /** The value of a switch, "" for a switch without one, null when the switch is absent. */
    public synchronized String getSwitchValue(String name) {
        return mSwitches.get(name);
    }

    public synchronized List<String> getArguments() {
        return new ArrayList<String>(mArgs);
    }
}

// Stand-in for the Chromium engine's org.chromium.base.CommandLine: the browser's command-line switches,
// kept in memory where the engine (and a test) can read them.
package org.chromium.base;

import java.util.LinkedHashMap;

public class CommandLine {
    private static CommandLine sCommandLine;

    private final LinkedHashMap<String, String> mSwitches = new LinkedHashMap<String, String>();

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

    /** "--name=value" and "--name" become switches; other items (no switch) are skipped. */
    public synchronized void appendSwitchesAndArguments(String[] array) {
        for (String item : array) {
            if (item != null && item.startsWith("--") && item.length() > 2) {
                int eq = item.indexOf('=');
                if (eq < 0) {
                    mSwitches.put(item.substring(2), "");
                } else {
                    mSwitches.put(item.substring(2, eq), item.substring(eq + 1));
                }
            }
        }
    }

    public synchronized void appendSwitchWithValue(String name, String value) {
        mSwitches.put(name, value == null ? "" : value);
    }

    /** The value of a switch, "" for a switch without one, null when the switch is absent. */
    public synchronized String getSwitchValue(String name) {
        return mSwitches.get(name);
    }
}

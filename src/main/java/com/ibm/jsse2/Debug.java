/*
 * Traces to standard output for the options named in a system property that is read once, when the
 * class loads. Callers get a Debug only when their option is on, so a null instance means they
 * stay silent.
 */
package com.ibm.jsse2;

/**
 * Debug tracing to standard output, on when the system property
 * com.ibm.jsse2.debug names the option (or "all"). An empty option is on
 * whenever the property is set.
 */
final class Debug {

    static final int TRACE = 1;

    private static final String args = System.getProperty("com.ibm.jsse2.debug");

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    static Debug getInstance(String option) {
        return getInstance(option, option);
    }

    /* The tracer for this option, or null when the option is off. */
    static Debug getInstance(String option, String prefix) {
        return isOn(option) ? new Debug(prefix) : null;
    }

    static boolean isOn(String option) {
        // The test is by substring, so "all" or the option anywhere in the property's value turns
        // the option on.
        return args != null && (args.contains("all") || args.contains(option));
    }

    static void print(int level, String message) {
        System.out.print(message);
    }

    static void println(int level, String message) {
        System.out.println(message);
    }

    void print(String message) {
        // Each line starts with the prefix, which is the option itself when no prefix is given.
        System.out.print(prefix + message);
    }

    void println(String message) {
        System.out.println(prefix + message);
    }
}

/*
 * Prints printf-style debug text to standard output, but only when the debug flag is true.
 */
package plugin.amplitude;

/**
 * Helper for printing debug output.
 */
@SuppressWarnings("WeakerAccess")
public class Util {
    public static void debugPrintf(Boolean isDebug, String format, Object ... args) {
        if (isDebug) {
            System.out.printf(format, args);
            // Always ends with a line break, so a format that already ends in a newline leaves a
            // blank line.
            System.out.println();
        }
    }
}

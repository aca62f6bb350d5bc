package plugin.adjust;

public class Util {
    /**
     * Output to console using specified formatted string and string arguments
     *
     * @param debugEnabled Whether to print out the debug statement
     * @param message      A format string that will be passed to the java.io.PrintStream.printf() method
     * @param args         String arguments that will get placed into the {@param message} using String.format() style
     */
    public static void debugPrintf(Boolean debugEnabled, String message, Object... args) {
        // Prints only when debugEnabled is true; a null Boolean throws on unboxing. println always
        // appends a newline.
        if (debugEnabled) {
            System.out.printf(message, args);
            System.out.println();
        }
    }

}

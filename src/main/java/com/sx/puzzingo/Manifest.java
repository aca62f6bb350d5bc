/*
 * Exposes the Android touchscreen hardware feature name as a constant string.
 */
package com.sx.puzzingo;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String touchscreen="android.hardware.touchscreen";
    }
}

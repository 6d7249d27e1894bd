package config;

/**
 * Build-time switches. The debug flag is off in this build.
 */
public class RuntimeFlags {

    public static boolean isDebug() {
        return false;
    }
}

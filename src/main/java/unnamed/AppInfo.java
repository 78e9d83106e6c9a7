package unnamed;

/**
 * The application properties, read by EminiMidlet at start-up.
 */
public final class AppInfo {

    /**
     * Every field holds null, or 0, until EminiMidlet sets it at start-up.
     */
    public static String version;
    public static String vendor;
    public static String appName;
    public static String smId;
    public static String stats;
    public static String iofFlag;
    public static int smIdValue;

    private AppInfo() {
    }
}

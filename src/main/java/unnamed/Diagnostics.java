package unnamed;

/**
 * Memory figures that LaunchThread prints after a failed launch.
 */
final class Diagnostics {

    private static long freeMemory;
    private static long totalMemory;

    /**
     * dump records the figures and report prints them. A report before any dump prints zeros.
     */
    static void dump() {
        Runtime runtime = Runtime.getRuntime();
        freeMemory = runtime.freeMemory();
        totalMemory = runtime.totalMemory();
    }

    static void report() {
        System.out.println("memory free " + freeMemory + " of " + totalMemory);
    }
}

package unnamed;

/**
 * The switch that WorkerThread sets.
 */
final class Engine {

    private boolean enabled = false;

    /**
     * Static, so the caller passes the instance; a null engine throws.
     */
    static void setEnabled(Engine engine, boolean enabled) {
        engine.enabled = enabled;
    }
}

package unnamed;

/**
 * Holds the world that was loaded last.
 */
public final class WorldStore {

    /**
     * A single static slot: writing it replaces the world for every reader.
     */
    public static BodyList world;

    private WorldStore() {
    }
}

package unnamed;

import java.util.Vector;

/**
 * The shapes of a world file, in file order, compound shapes after the simple ones.
 */
final class ShapeSet {

    private Vector shapes = new Vector();

    /**
     * Returns the live vector, so changes by callers change the set.
     */
    final Vector getShapeTable() {
        return shapes;
    }
}

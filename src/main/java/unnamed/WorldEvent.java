/*
 * Holds one typed world record: an owner body, shape and constraint taken from the loaded tables,
 * four integer counters, user data, an optional sub-item list and an optional Effect. read builds
 * records from a stream, resolving byte indexes against the body list, shape table and constraint
 * array. remap copies a record onto a new body table, keeping the shape and constraint references.
 */
package unnamed;

import java.util.Vector;

public final class WorldEvent  {
    private int type;
    int tableIndex = -1;
    private boolean hasSubList = false;
    private int counterA;
    private int counterB;
    private int counterC;
    private int counterD;
    private Object userData;
    private Body owner;
    private Shape shape;
    private Constraint constraint;
    private Vector subItems= null;
    private Effect extraData = null;
    private static RotationTable tmpTransform = new RotationTable();
    private static Vec2 anchorA = new Vec2();
    private static Vec2 anchorB = new Vec2();

    /**
     * Every branch zeroes counterA and counterB; only the default branch also zeroes counterC and
     * counterD, and valueA to valueD are not stored.
     */
    private WorldEvent(Body owner, Shape shape, Constraint constraint, int type, int valueA, int valueB, int valueC, int valueD, Object userData) {
        tableIndex = -1;
        this.type = type;
        this.userData = userData;
        switch (type) {
            case 1:
                counterA = 0;
                counterB = 0;
                break;
            case 2:
            case 3:
                counterA = 0;
                counterB = 0;
                break;
            case 6:
                counterA = 0;
                counterB = 0;
                break;
            default:
                counterA = 0;
                counterB = 0;
                counterC = 0;
                counterD = 0;
                break;
        }
        this.owner = owner;
        this.shape = shape;
        this.constraint = constraint;
    }

    /** Copies a record, moving body references over to the given body table. */
    private WorldEvent(WorldEvent from, Body[] table) {
        // The owner is looked up by its index in the new table; userData is swapped the same way
        // only when it is a Body with a non-negative index, otherwise the same reference is kept.
        this(table != null && from.owner != null ? table[from.owner.index] : from.owner, from.shape, from.constraint, from.type, 0, 0, 0, 0,
                from.userData != null && from.userData instanceof Body && table != null && ((Body) from.userData).index >= 0 ? table[((Body) from.userData).index]
                : from.userData);
        // Counters are copied after the delegated constructor, which has just zeroed them.
        counterA = from.counterA;
        counterB = from.counterB;
        counterC = from.counterC;
        counterD = from.counterD;
        if (from.extraData != null) {
            extraData = from.extraData.copy();
        }
        // Goes through setHasSubList, so the copy gets a new empty Vector rather than the source's
        // sub items.
        setHasSubList(from.hasSubList);
    }

    private WorldEvent(int type) {
        this.type = type;
    }

    public final WorldEvent remap(Body[] table) {
        return new WorldEvent(this, table);
    }

    /** Reads a record; an index of 255 means no reference. */
    public static WorldEvent read(BinaryReader r, BodyList list, Effect fx) {
        int type = r.readByte();
        int version;
        // Only the high byte of the version is compared: 0x0300 (768) reads and discards one byte,
        // while 0x0701 masks to 1792 and reads a sub-list flag and a constraint index instead.
        if (((version = r.getVersion()) & 0xff00) < 1024) {
            r.readByte();
        }
        WorldEvent c = new WorldEvent(type);
        if ((version & 0xff00) >= 1024) {
            c.setHasSubList(r.readByte() > 0);
        }
        int ownerIndex;
        // A negative index or 255 leaves the reference null.
        if ((ownerIndex = r.readByte()) >= 0 && ownerIndex != 255) {
            c.owner = list.getBodies()[ownerIndex];
        }
        int shapeIndex;
        if ((shapeIndex = r.readByte()) >= 0 && shapeIndex != 255) {
            c.shape = (Shape) list.library.getShapeTable().elementAt(shapeIndex);
        }
        int constraintIndex;
        if ((version & 0xff00) >= 1024 && (constraintIndex = r.readByte()) >= 0 && constraintIndex != 255) {
            c.constraint = list.getConstraints()[constraintIndex];
        }
        // The four counters are read for every type.
        c.counterA = r.readScalar();
        c.counterB = r.readScalar();
        c.counterC = r.readScalar();
        c.counterD = r.readScalar();
        // Type 5 carries a body of its own.
        if (c.type == 5) {
            c.userData = Body.read(r, list.library.getShapeTable(), fx);
        }
        // Compares the full version, unmasked: 0x0701 (1793) reads and drops a UTF string, and an
        // Effect is made only when fx is given.
        if (r.getVersion() > 1792) {
            r.readUtf();
            if (fx != null) {
                c.extraData = fx.create();
            }
        }
        return c;
    }

    private void setHasSubList(boolean hasSubList) {
        this.hasSubList = hasSubList;
        if (hasSubList) {
            subItems = new Vector();
            return;
        }
        subItems = null;
    }
}

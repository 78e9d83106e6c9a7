package unnamed;

import java.util.Vector;

/**
 * A rigid body: a shape placed in the world with a position, an angle and their velocities.
 */
public final class Body {

    /**
     * In move(), a body slower than this on both axes and spinning slower than REST_SPIN has its
     * velocities zeroed, so it stops drifting.
     */
    private static final int REST_SPEED = 64;
    private static final int REST_SPIN = 8192;

    public Vec2 position;
    public Vec2 velocity = new Vec2();
    Shape shape;
    /** How far each vertex moves over one step, one entry per vertex. */
    Vec2[] normals;
    /** The body's id: its index in its world file. */
    int index = -1;
    /** Fixed point radians. */
    int angle = 0;
    /** Radians per time unit, 24 fraction bits. */
    int angularVelocity = 0;
    boolean active = true;
    int collisionGroup = 0;
    /** World bounds, widened by the distance the body moves over one step. */
    int minX, maxX, minY, maxY;

    private boolean dynamic;
    private Vec2[] vertices;
    private Vec2[] edgeNormals;
    private RotationTable rotation = new RotationTable();
    /** Contacts with other bodies found in the last step. */
    Contact[] contacts = new Contact[4];
    int contactCount = 0;

    /** A body that is not dynamic keeps still unless a script moves it. */
    public Body(int x, int y, Shape shape, boolean dynamic) {
        this.position = new Vec2(x, y);
        this.shape = shape;
        this.dynamic = dynamic;
        int n = shape.vertices.length;
        vertices = new Vec2[n];
        normals = new Vec2[n];
        for (int i = 0; i < n; i++) {
            vertices[i] = new Vec2();
            normals[i] = new Vec2();
        }
        // Each edge is a pair of vertex indexes in shape.edgeIndices, so there are edgeCount / 2
        // edges.
        edgeNormals = new Vec2[shape.edgeCount / 2];
        for (int i = 0; i < edgeNormals.length; i++) {
            edgeNormals[i] = new Vec2();
        }
        // Fills the vertices, edge normals and bounds at once, so a new body can be queried before
        // its first step. A dt of 0 leaves the per-vertex motion zero.
        updateWorld(0);
    }

    /**
     * The shape is shared with b, not copied, and the contact list starts empty.
     */
    Body(Body b) {
        this(b.position.x, b.position.y, b.shape, b.dynamic);
        velocity.set(b.velocity);
        index = b.index;
        angle = b.angle;
        angularVelocity = b.angularVelocity;
        active = b.active;
        collisionGroup = b.collisionGroup;
        // Needed again because the constructor built the world data with angle 0. The copied angle
        // takes effect only here.
        updateWorld(0);
    }

    public final Vec2 getPosition() {
        return position;
    }

    public final Shape getShape() {
        return shape;
    }

    public final int getId() {
        return index;
    }

    public final Vec2[] worldVertices() {
        return vertices;
    }

    /** One unit normal per edge of the shape. */
    public final Vec2[] worldNormals() {
        return edgeNormals;
    }

    /** A point given relative to the body, in world coordinates. */
    public final Vec2 worldVertex(Vec2 local) {
        Vec2 v = new Vec2();
        toWorld(local, v);
        return v;
    }

    public final void toWorld(Vec2 local, Vec2 out) {
        rotation.rotate(local, out);
        out.x += position.x;
        out.y += position.y;
    }

    public final RotationTable getRotation() {
        return rotation;
    }

    public final void rotate(int by) {
        angle += by;
    }

    public final long getInvMass() {
        return dynamic ? shape.invMass : 0;
    }

    public final long getInvInertia() {
        return dynamic ? shape.invInertia : 0;
    }

    /** Adds the velocity v over the time dt. */
    public final void applyVelocity(Vec2 v, int dt) {
        if (dynamic) {
            velocity.addScaled(v, dt);
        }
    }

    /** Applies the impulse j at the offset r from the body's position. */
    public final void applyImpulse(Vec2 j, Vec2 r) {
        // A body that is not dynamic has zero inverse mass and inertia, so an impulse leaves it
        // unchanged.
        long invMass = getInvMass();
        velocity.x += (int) (j.x * invMass >> 24);
        velocity.y += (int) (j.y * invMass >> 24);
        angularVelocity += (int) ((((long) r.x * j.y - (long) r.y * j.x) >> 12) * getInvInertia() >> 12);
    }

    public final Contact findContact(Body b) {
        // Matches only the contact between feature 0 of each body.
        return findContactAt(0, b, 0);
    }

    public final Contact findContactAt(int feature, Body b, int featureB) {
        for (int i = 0; i < contactCount; i++) {
            Contact c = contacts[i];
            // A contact matches with the bodies in either order, and the feature indexes swap with
            // them.
            if ((c.bodyA == this && c.bodyB == b && c.indexA == feature && c.indexB == featureB)
                    || (c.bodyB == this && c.bodyA == b && c.indexB == feature && c.indexA == featureB)) {
                return c;
            }
        }
        return null;
    }

    final void addContact(Contact c) {
        // Grows the array when it is full, so the store below never overflows.
        contacts = BodyList.grow(contacts, contactCount);
        contacts[contactCount++] = c;
    }

    /** Moves the body over the time dt, 12 fraction bits; a body barely moving comes to rest. */
    final void move(int dt) {
        // The rest check comes before the move, so a body under all three thresholds does not move
        // this step.
        if (Math.abs(velocity.x) < REST_SPEED && Math.abs(velocity.y) < REST_SPEED && Math.abs(angularVelocity) < REST_SPIN) {
            velocity.set(0, 0);
            angularVelocity = 0;
        }
        position.addScaled(velocity, dt);
        // Adds half a unit before the shift of 24 so the angle step rounds to nearest. For
        // example, 8192 * 4096 + 2^23, shifted by 24, gives 2.
        angle += (int) (((long) angularVelocity * dt + (1 << 23)) >> 24);
        updateWorld(dt);
    }

    /** Recomputes the world vertices, edge normals, vertex motion over dt and the bounds. */
    final void updateWorld(int dt) {
        // The rotation must be set before the vertices are transformed, because the transform
        // reads it.
        rotation.setAngle(angle);
        shape.transformVertices(position, rotation, vertices);
        for (int e = 0; e < edgeNormals.length; e++) {
            Vec2 n = edgeNormals[e];
            // The edge direction, normalized and turned by perp(), gives the edge's unit normal.
            n.setDifference(vertices[shape.edgeIndices[2 * e]], vertices[shape.edgeIndices[2 * e + 1]]);
            n.normalize();
            n.perp();
        }
        for (int i = 0; i < vertices.length; i++) {
            int rx = vertices[i].x - position.x;
            int ry = vertices[i].y - position.y;
            // The vertex velocity is the body velocity plus angularVelocity times the arm (rx, ry)
            // turned a quarter; the shift of 24 drops the angular fraction bits. Scaled by dt, it
            // becomes the motion over the step.
            normals[i].set(velocity.x - (int) ((long) angularVelocity * ry >> 24),
                    velocity.y + (int) ((long) angularVelocity * rx >> 24));
            normals[i].scale(dt);
        }
        // A one-vertex shape is a disk, so its bounds are its radius around the position.
        if (vertices.length == 1) {
            minX = position.x - shape.radiusScaled;
            maxX = position.x + shape.radiusScaled;
            minY = position.y - shape.radiusScaled;
            maxY = position.y + shape.radiusScaled;
        } else {
            // Starting at the extremes lets the first vertex set every bound.
            minX = minY = Integer.MAX_VALUE;
            maxX = maxY = Integer.MIN_VALUE;
            for (int i = 0; i < vertices.length; i++) {
                minX = Math.min(minX, vertices[i].x);
                maxX = Math.max(maxX, vertices[i].x);
                minY = Math.min(minY, vertices[i].y);
                maxY = Math.max(maxY, vertices[i].y);
            }
            // A disk in a compound is centred on the body and reaches its radius all round
            if (shape instanceof CompoundShape) {
                Shape[] children = ((CompoundShape) shape).children;
                for (int i = 0; i < children.length; i++) {
                    if (children[i].vertices.length == 1) {
                        minX = Math.min(minX, position.x - children[i].radiusScaled);
                        maxX = Math.max(maxX, position.x + children[i].radiusScaled);
                        minY = Math.min(minY, position.y - children[i].radiusScaled);
                        maxY = Math.max(maxY, position.y + children[i].radiusScaled);
                    }
                }
            }
        }
        // Bounds widen by the distance covered in dt, so contacts that would happen within the
        // step are found. For example, velocity.x 8192 with dt 4096 widens the bounds by 8192 each
        // way.
        int moveX = Math.abs((int) ((long) velocity.x * dt >> 12));
        int moveY = Math.abs((int) ((long) velocity.y * dt >> 12));
        minX -= moveX;
        maxX += moveX;
        minY -= moveY;
        maxY += moveY;
    }

    /**
     * Reads a body: shape index, position, angle, a dynamic flag and the collision group, then
     * the associated effect ID in files of the version that has it.
     */
    public static Body read(BinaryReader file, Vector shapes, Effect effect) {
        // The index refers to the shape table read before the bodies. An index past its end throws
        // from elementAt.
        Shape shape = (Shape) shapes.elementAt(file.readByte());
        Vec2 position = file.readVector();
        int angle = file.readScalar();
        boolean dynamic = file.readByte() != 0;
        Body b = new Body(position.x, position.y, shape, dynamic);
        b.angle = angle;
        b.collisionGroup = file.readByte();
        // The ID is read only to keep the file position in step and is not kept.
        if (file.getVersion() > 0x0700) {
            file.readUtf();
        }
        // Needed again because the angle was set after construction.
        b.updateWorld(0);
        return b;
    }
}

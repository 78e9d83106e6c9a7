package unnamed;

/**
 * A contact between two bodies, or a body and a landscape edge, with up to two points. The
 * normal is a unit vector pointing from bodyB towards bodyA; a positive depth is an overlap, a
 * negative one the gap the bodies may still close within the step.
 */
public final class Contact {

    /** Fraction of the overlap beyond SLOP that is pushed apart per time unit. */
    private static final int BIAS = 820;
    private static final int SLOP = 256;
    private static final int FRICTION = 2458;

    boolean ignored = false;
    /**
     * findContacts pools the contacts still unmarked after collecting.
     */
    boolean marked = true;
    Body bodyA, bodyB;
    int indexA, indexB;

    private Vec2 normal = new Vec2();
    private Vec2[] points = {new Vec2(), new Vec2()};
    private int[] depths = new int[2];
    private int pointCount = 0;
    private long[] normalImpulse = new long[2];
    private long[] tangentImpulse = new long[2];

    /**
     * Scratch vectors are shared by all contacts; BodyList.step's class lock keeps solving to one
     * thread.
     */
    private static Vec2 rA = new Vec2(), rB = new Vec2(), impulse = new Vec2();

    public Contact(Vec2 normal, Body a, int indexA, Body b, int indexB) {
        init(normal, a, indexA, b, indexB);
    }

    final void init(Vec2 normal, Body a, int indexA, Body b, int indexB) {
        this.normal.set(normal);
        bodyA = a;
        bodyB = b;
        this.indexA = indexA;
        this.indexB = indexB;
        marked = true;
    }

    /** Adds a point; onA tells that it lies on a's outline, otherwise on b's. */
    final void addPoint(Vec2 p, int depth, boolean onA) {
        // A third and later point is dropped.
        if (pointCount < 2) {
            putPoint(pointCount++, p, depth, onA);
        }
    }

    /** Sets the second point of a two point contact. */
    final void setPoint(Vec2 p, int depth, boolean onA) {
        putPoint(1, p, depth, onA);
        pointCount = 2;
    }

    /** Stores the point midway between the two outlines. */
    private void putPoint(int k, Vec2 p, int depth, boolean onA) {
        points[k].set(p);
        // The point moves half the depth along the normal: forward from a point on a's outline,
        // backward from one on b's.
        points[k].addScaled(normal, onA ? depth / 2 : -depth / 2);
        depths[k] = depth;
    }

    /** Clears the points and the impulses of the last step. */
    final void clear() {
        reset();
        ignored = false;
        normalImpulse[0] = normalImpulse[1] = 0;
        tangentImpulse[0] = tangentImpulse[1] = 0;
    }

    /** Clears the points; the impulses of the last step stay to start the solver from. */
    final void reset() {
        pointCount = 0;
    }

    /** Applies the impulses of the last step again, as the solver's starting point. */
    final void warmStart() {
        for (int k = 0; k < pointCount; k++) {
            rA.setDifference(points[k], bodyA.position);
            rB.setDifference(points[k], bodyB.position);
            push(normal.x, normal.y, normalImpulse[k]);
            push(-normal.y, normal.x, tangentImpulse[k]);
        }
    }

    /** One solver pass: impulses that stop the bodies closing in, and friction along the contact. */
    final void solve(int dt) {
        for (int k = 0; k < pointCount; k++) {
            rA.setDifference(points[k], bodyA.position);
            rB.setDifference(points[k], bodyB.position);
            int depth = depths[k];
            long target = 0;
            if (depth > SLOP) {
                // Only the overlap beyond SLOP is pushed apart, a BIAS share of it per time unit.
                // For example, depth 1280 gives (1024 * 820) >> 12 = 205, which stays 205 with dt
                // 4096.
                target = (((long) (depth - SLOP) * BIAS) >> 12 << 12) / dt;
            } else if (depth < 0) {
                // A gap lets the bodies keep closing, at the speed that just closes it within dt.
                target = ((long) depth << 12) / dt;
            }
            // Friction is bounded by FRICTION times the normal impulse accumulated so far.
            long limit = normalImpulse[k] * FRICTION >> 12;
            long lambda = solveAxis(-normal.y, normal.x, 0);
            // Clamps the accumulated total and applies only the change, so earlier passes are not
            // undone.
            long total = Math.max(-limit, Math.min(limit, tangentImpulse[k] + lambda));
            lambda = total - tangentImpulse[k];
            tangentImpulse[k] = total;
            push(-normal.y, normal.x, lambda);

            lambda = solveAxis(normal.x, normal.y, target);
            // The accumulated normal impulse never goes negative, so bodies are only ever pushed
            // apart.
            total = Math.max(normalImpulse[k] + lambda, 0);
            lambda = total - normalImpulse[k];
            normalImpulse[k] = total;
            push(normal.x, normal.y, lambda);
        }
    }

    /** The impulse along the unit axis (ax, ay) that brings the relative speed along it to target. */
    private long solveAxis(int ax, int ay, long target) {
        long vx = bodyA.velocity.x - ((long) bodyA.angularVelocity * rA.y >> 24)
                - bodyB.velocity.x + ((long) bodyB.angularVelocity * rB.y >> 24);
        long vy = bodyA.velocity.y + ((long) bodyA.angularVelocity * rA.x >> 24)
                - bodyB.velocity.y - ((long) bodyB.angularVelocity * rB.x >> 24);
        long speed = (vx * ax + vy * ay) >> 12;
        long armA = ((long) rA.x * ay - (long) rA.y * ax) >> 12;
        long armB = ((long) rB.x * ay - (long) rB.y * ax) >> 12;
        long mass = bodyA.getInvMass() + bodyB.getInvMass()
                + (bodyA.getInvInertia() * (armA * armA >> 12) >> 12)
                + (bodyB.getInvInertia() * (armB * armB >> 12) >> 12);
        // When neither body can move, no impulse applies.
        if (mass == 0) {
            return 0;
        }
        return ((target - speed) << 24) / mass;
    }

    private void push(int ax, int ay, long lambda) {
        impulse.set((int) (ax * lambda >> 12), (int) (ay * lambda >> 12));
        bodyA.applyImpulse(impulse, rA);
        // b gets the equal and opposite impulse.
        impulse.multiply(-1);
        bodyB.applyImpulse(impulse, rB);
    }
}

package unnamed;

import java.util.Vector;

/**
 * Distance constraint between anchor points on two bodies.
 * With a positive stiffness it acts as a spring; otherwise it is solved iteratively
 * towards its rest distance.
 */
public final class SpringJoint implements Constraint {
    private Body bodyA, bodyB;
    private Vec2  /// Anchor points on the two bodies
            anchorA,
            anchorB;
    private int restDist; /// Distance this spring starts with.
    private int stiffness = 0;
    private Effect extraData = null;

    private long deltaA, deltaB;
    private Vec2 axis = new Vec2();
    private int dist;
    private Vec2 dirA = new Vec2(), dirB = new Vec2();
    private long effMass;

    /**
     * Only the definition is copied. Axis, effective mass and accumulated impulse start over.
     */
    private SpringJoint(SpringJoint c, Body[] newTable) {
        if(newTable == null) {
            this.bodyA = c.bodyA;
            this.bodyB = c.bodyB;
        }
        else {
            // Bodies are looked up by their index in the new table. A null table keeps the same
            // bodies.
            this.bodyA = newTable[c.bodyA.index];
            this.bodyB = newTable[c.bodyB.index];
        }
        this.anchorA = new Vec2(c.anchorA);
        this.anchorB = new Vec2(c.anchorB);
        this.restDist = c.restDist;
        this.stiffness = c.stiffness;
        if(c.extraData != null)
            this.extraData = c.extraData.copy();
    }

    public final Constraint remap(Body[] newTable) {
        return new SpringJoint(this, newTable);
    }

    private SpringJoint() {
    }

    /** Sum of the impulses applied by solveStep. */
    private int accumImpulse = 0;

    public static SpringJoint read(BinaryReader r, Vector l, Effect fx) {
        SpringJoint c;
        c = new SpringJoint();
        // Read order must match the stream: body index, anchor, body index, anchor, rest distance,
        // stiffness.
        c.bodyA = (Body)l.elementAt(r.readByte());
        c.anchorA = r.readVector();
        c.bodyB = (Body)l.elementAt(r.readByte());
        c.anchorB = r.readVector();
        c.restDist = r.readScalar();
        c.stiffness = r.readScalar();
        if (r.getVersion() > 1792) {
            r.readUtf();
            if (fx != null)
                c.extraData = fx.create();
        }
        return c;
    }

    private static Vec2 tmp1 = new Vec2(), tmp2 = new Vec2(), tmp3 = new Vec2();

    /**
     * Computes the axis between the anchors and the effective mass along it.
     * With a positive stiffness, also applies the spring impulse for this step.
     */
    public final void step(long dt) {
        bodyA.toWorld(anchorA, tmp2);
        bodyB.toWorld(anchorB, tmp3);

        // Save the axis
        axis.setDifference(tmp3, tmp2);
        // Fixed-point math: products of two values are shifted right by 12 to restore the scale.
        dist = axis.length();

        if(dist == 0) // Avoid division by zero
            return;
        bodyA.getRotation().rotate(anchorA, dirA);
        bodyB.getRotation().rotate(anchorB, dirB);
        // The axis now runs from anchor A towards anchor B.
        axis.divide(dist);

        // Cross product of the axis with the rotated anchor. This is the lever arm that turns a
        // push along the axis into spin.
        deltaA = -(((long)axis.x * (long)dirA.y - (long)axis.y * (long)dirA.x) >> 12);
        deltaB = -(((long)axis.x * (long)dirB.y - (long)axis.y * (long)dirB.x) >> 12);

        // Effective mass along the axis is both inverse masses plus each inverse inertia times its
        // squared lever arm.
        int angularEffA = (int)((bodyA.getInvInertia() * (deltaA * deltaA >> 12)) >> 12);
        int angularEffB = (int)((bodyB.getInvInertia() * (deltaB * deltaB >> 12)) >> 12);

        // Calculate effective mass.
        effMass = bodyA.getInvMass() + angularEffA + bodyB.getInvMass() + angularEffB;

        {
            int impulse;
            if(stiffness > 0)
            {
                // Stretching past restDist makes the impulse positive, which pulls A towards B; B
                // gets the opposite impulse. A dt of 0 throws ArithmeticException.
                impulse = -(int)((((long)stiffness * (restDist - dist)) << 12) / dt >> 12);
                tmp1.x = axis.x;
                tmp1.y = axis.y;
                tmp1.scale((long)impulse);
                bodyA.applyImpulse(tmp1, dirA);
                tmp1.multiply(-1);
                bodyB.applyImpulse(tmp1, dirB);
            }
        }
    }

    public final boolean solveStep(long dt) {
        // The bias term 1024 * error >> 12 is a quarter of the distance error, later scaled by dt.
        // Example: an error of 400 gives 100 before the dt scaling.
        int impulse;
        // Springs, and joints with zero effective mass, report convergence at once.
        if(stiffness <= 0 && effMass != 0)
        {
            // Impulse cancelling the relative velocity along the axis plus a share of the distance error.
            // Reports convergence once the impulse gets small.
            impulse = -(int)((((((long)bodyA.velocity.x * axis.x + (long)bodyA.velocity.y * axis.y) >> 12)
                    - ((bodyA.angularVelocity * deltaA) >> 24)
                    - (((long)bodyB.velocity.x * axis.x + (long)bodyB.velocity.y * axis.y) >> 12)
                    + ((bodyB.angularVelocity * deltaB) >> 24)
                    + ((((1024L * (restDist - dist)) >> 12) * dt) >> 12)) << 24) / effMass);

            tmp1.x = axis.x;
            tmp1.y = axis.y;
            tmp1.scale((long)impulse);
            bodyA.applyImpulse(tmp1, dirA);
            tmp1.multiply(-1);
            bodyB.applyImpulse(tmp1, dirB);

            accumImpulse += impulse;
            // Below 16 units the joint counts as converged, but the impulse is still applied.
            if(Math.abs(impulse) < 16)
                return true;
            return false;
        }
        return true;
    }

    public final boolean involves(Body b) {
        return bodyA == b || bodyB == b;
    }
}

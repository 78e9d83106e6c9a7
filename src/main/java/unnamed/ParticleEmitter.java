package unnamed;

import java.util.Random;

/**
 *
 * ParticleEmitter attaches to a body and emits and simulates particles
 * within prescribed ranges
 *
 */

public final class ParticleEmitter {

    // Emitter members
    private int emitRate = 4096; // Emission rate
    private int emitRateSpread = 0; // Emission rate deviation
    private int emitLimit; // Emission limit per update, emission rate scaled by the body list scale
    private int emitLimitSpread;
    /**
     * Emitted particles counted in 4.12 fixed point, 4096 per particle. Emission for a step stops
     * once this reaches emitLimit. What is left after subtracting the limit carries into the next
     * update.
     */
    private int accumulator = 0;

    // Particle member parameters
    private int lifeBase = 0; // Base factor of the particle lifetime
    private int lifeVariance = 0; // Variance in the particle lifetime factor
    protected int capacity = 0; // Maximum number of particles simulated at any time
    private int halfSize = 2048; // Half diameter of particle as used in simulation
    private int gravityScale = 4096; // Scale of forces applied to the particles
    private int dampingAmount = 0;

    // Emitter members
    private Body parent; // Parent body to which emitter is attached
    private Vec2 startPoint; // Emission start point. Line segment with end point for area emission.
    private Vec2 endPoint;
    private boolean relativeToParent; // Emission start point relative to parent body.

    // Particle members
    private int speedBase = 4096; // Magnitude of initial particle velocity
    private int speedVariance = 0; // Variance in initial particle velocity magnitude
    private int angleBase = 0; // Base emission angle
    private int angleVariance = 0; // Variance in emission angle

    // Utility members
    boolean enabled = true; // Enabled/disabled emitter flag
    /**
     * Verlet state: the velocity per update is pos minus prev, so moving only pos also changes the
     * velocity.
     */
    protected int posX[]; // List of particle positions and previous (velocity is implicit)
    protected int posY[];
    protected int prevX[];
    protected int prevY[];
    protected short life[]; // life value <= 0 means slot is not used.
    private Random random = new Random(); // Random emission deviation
    /**
     * These are shared by every emitter. tmpPoint and tmpOffset only hold intermediate values
     * within a single call.
     */
    private static RotationTable rotator = new RotationTable();
    private static Vec2 tmpPoint = new Vec2();
    private static Vec2 tmpOffset = new Vec2();

    private Effect modifiers = null;

    // Private constructor enforcing use through factory method only
    private ParticleEmitter(int capacity) {
        // allocate() only allocates when the capacity differs from the current 0, so a capacity of
        // 0 leaves the arrays null.
        this.allocate(capacity);
    }

    // Internal constructor used for cloning
    private ParticleEmitter(ParticleEmitter source) {
        // Fresh particle arrays are allocated and live particles are not copied. The accumulator
        // also starts at 0, so the copy begins empty.
        this(source.capacity);

        // Copy emitter parameters
        emitRate = source.emitRate;
        emitLimit = source.emitLimit;
        emitRateSpread = source.emitRateSpread;
        emitLimitSpread = source.emitLimitSpread;

        // Copy particle parameters
        lifeBase = source.lifeBase;
        lifeVariance = source.lifeVariance;
        this.parent = source.parent; // NOTE: emitter will have to be rebound to obtain new bodies
        // The start and end vectors are the same objects as in the source, so changing one changes
        // both emitters.
        this.startPoint = source.startPoint;
        this.endPoint = source.endPoint;
        this.relativeToParent = source.relativeToParent;
        angleBase = source.angleBase;
        angleVariance = source.angleVariance;
        speedBase = source.speedBase;
        speedVariance = source.speedVariance;
        halfSize = source.halfSize;
        gravityScale = source.gravityScale;
        dampingAmount = source.dampingAmount;

        if (source.modifiers != null) {
            modifiers = source.modifiers.copy();
        }
    }

    /**
     * Every field that load() does not assign keeps its declared default.
     */
    private ParticleEmitter() {
        // Default constructor, loading is done via load()
    }

    /**
     * Clone the emitter and bind to different copies of the same body objects
     * given in the parameter set
     */
    public final ParticleEmitter rebind(Body bodies[]) {
        ParticleEmitter copy = new ParticleEmitter(this);
        // An emitter without a parent stays parentless in the copy.
        if (parent != null) // Reset the pointer to this Emitter's parent if there was one
        {
            if (bodies == null) {
                copy.parent = this.parent;
            } else {
                // The parent's index must be a valid position in bodies.
                copy.parent = bodies[parent.index];
            }
        }
        return copy;
    }

    // Find a free slot for a particle, returns -1 if full
    private final int findFreeSlot(int start) {
        // Scan the life list for empty slots
        for (int i = start; i < capacity; i++) {
            if (life[i] <= 0) {
                return i;
            }
        }
        return -1;
    }

    // Emit particles and apply simulation for current time step
    public final void update(int step) {
        // Emit particles while below the emission limit and free slots remain
        for (int j = findFreeSlot(0); accumulator < emitLimit && j != -1; j = findFreeSlot(j)) {
            // Initialize particle life
            int currentLife = lifeBase + ((int) ((long) ((random.nextInt() & 0x0FFF) - 2048) * lifeVariance) >> 12);
            // Life counts updates. It drops by one per update, and the slot frees when it reaches
            // zero.
            life[j] = (short) (FixedMath.multiply(currentLife, step) >> 12);

            // Emit particle from random point on start -> end line segment
            long r = random.nextInt() & 0x0FFF;

            if (parent == null) // If no parent attached. do emission as a world object
            {
                // move to random point between start and end
                posX[j] = startPoint.x + (int) (r * (endPoint.x - startPoint.x) >> 12);
                posY[j] = startPoint.y + (int) (r * (endPoint.y - startPoint.y) >> 12);
            } else {
                if (relativeToParent) {
                    // Emitter translation inherits only parent position
                    posX[j] = startPoint.x + parent.position.x + (int) (r * (endPoint.x - startPoint.x) >> 12);
                    posY[j] = startPoint.y + parent.position.y + (int) (r * (endPoint.y - startPoint.y) >> 12);
                } else {
                    // Emitter inherits full parent transform
                    tmpPoint.set(startPoint.x + (int) (r * (endPoint.x - startPoint.x) >> 12),
                            startPoint.y + (int) (r * (endPoint.y - startPoint.y) >> 12));
                    // The offset is rotated by the parent orientation and only then translated to
                    // the parent position.
                    parent.getRotation().rotate(tmpPoint, tmpOffset);
                    posX[j] = tmpOffset.x + parent.position.x;
                    posY[j] = tmpOffset.y + parent.position.y;
                }
            }

            // Initialize particle emission angle
            int deviation = (random.nextInt() & 0x0FFF) - 2048;
            int angle = angleBase + (int) ((angleVariance * (long) deviation) >> 12);
            // A relative emitter keeps its angle in world terms and does not follow the parent
            // heading.
            if (relativeToParent == false && parent != null) {
                // Add parent angle for world space emission
                angle += parent.angle;
            }
            int direction = FixedMath.wrapAngle(angle);

            // Rotate the random initial velocity magnitude into the emission direction
            rotator.setAngle(direction);
            long r_signed = (random.nextInt() & 0x0FFF) - 2048;
            // A vector of the chosen magnitude along x is turned into the emission direction,
            // giving the velocity.
            rotator.rotate(speedBase + (int) (speedVariance * r_signed >> 12), 0, tmpPoint);

            // Add velocity of parent body if any
            Vec2 velocity = tmpPoint;
            if (parent != null) {
                velocity.x += parent.velocity.x;
                velocity.y += parent.velocity.y;
            }
            velocity.scale(step);

            // Store previous position so the implicit velocity equals the initial velocity
            prevX[j] = posX[j] - velocity.x;
            prevY[j] = posY[j] - velocity.y;

            // Update accumulator due to particle emission of size 1
            accumulator += 4096;
        }

        // Recompute accumulator limit (the shift applies to the spread term only)
        accumulator = Math.max(0, accumulator - emitLimit - ((int) ((long) ((random.nextInt() & 0x0FFF) - 2048) * emitLimitSpread) >> 12));

        // Damping factor applied to the particle velocity
        int damping = 4096 - dampingAmount;

        // Update particle positions
        for (int i = 0; i < capacity; i++) {
            if (life[i] > 0) {
                // Verlet integration
                int xtemp = posX[i];
                int ytemp = posY[i];

                // Apply damping
                if (damping != 4096) // combine acceleration and velocity
                {
                    posX[i] += ((int) (damping * (long) (posX[i] - prevX[i])) >> 12);
                    posY[i] += (int) (damping * (long) (posY[i] - prevY[i])) >> 12;
                } else // ignore damping
                {
                    posX[i] += posX[i] - prevX[i];
                    posY[i] += posY[i] - prevY[i];
                }

                prevX[i] = xtemp; // velocity * t
                prevY[i] = ytemp;

                // A particle with life 1 moves and then becomes free in this same update.
                life[i] = (short) (life[i] - 1); // Update particle age
            }
        }

        // Run a variation of insertion sort on the particle number:
        // sort by X coordinate, unused slots are moved to the front
        for (int j, i = 1; i < capacity; i++) {
            if (life[i] > 0) {
                j = i - 1;
                int xval = posX[i];
                int yval = posY[i];
                int lval = (int) life[i];
                int vxval = prevX[i];
                int vyval = prevY[i];

                while (j >= 0 && (posX[j] > xval || life[j] <= 0)) {
                    posX[j + 1] = posX[j];
                    posY[j + 1] = posY[j];
                    life[j + 1] = life[j];
                    prevX[j + 1] = prevX[j];
                    prevY[j + 1] = prevY[j];
                    j--;
                }
                posX[j + 1] = xval;
                posY[j + 1] = yval;
                life[j + 1] = (short) lval;
                prevX[j + 1] = vxval;
                prevY[j + 1] = vyval;
            }
        }
    }

    // Apply a force to emitted particles
    public final void applyForce(Vec2 u, int step) {
        // With step 4096 and gravityScale 4096, adjust is 4096, so the force is applied unscaled.
        int adjust = (int) ((long) step * step * gravityScale >> 24); // scale force by the squared step
        for (int i = 0; i < capacity; i++) {
            if (life[i] > 0) {
                // Displace the position, which changes the implicit velocity
                posX[i] += (int) (adjust * (long) u.x) >> 12;
                posY[i] += (int) (adjust * (long) u.y) >> 12;
            }
        }
    }

    // Push a particle out of a collision and resolve its velocity
    protected final void constrain(Vec2 contact, int i) {
        // Shifting both pos and prev by the contact moves the particle out without changing its
        // velocity.
        posX[i] -= contact.x;
        posY[i] -= contact.y;
        prevX[i] -= contact.x;
        prevY[i] -= contact.y;

        // The contact vector, made unit length, is the normal
        Vec2 normal = contact;
        normal.normalize();

        // Get the particle's velocity vector
        tmpOffset.set(posX[i] - prevX[i], posY[i] - prevY[i]);

        // Resolve velocity over the normal
        Vec2 resolved = tmpPoint;
        resolved.set(normal);
        resolved.scale((tmpOffset.x * (long) normal.x + (tmpOffset.y * (long) normal.y)) >> 12);

        // Moving prev by the projection changes the implicit velocity along the normal.
        prevX[i] += resolved.x;
        prevY[i] += resolved.y;

        resolved.scale(halfSize);
        posX[i] -= resolved.x;
        posY[i] -= resolved.y;
    }

    public final Body getParent() {
        return parent;
    }

    private void allocate(int capacity) {
        // A call with the same capacity keeps the existing arrays and their particles.
        if (this.capacity != capacity) {
            this.capacity = capacity;
            posX = new int[capacity];
            posY = new int[capacity];
            prevX = new int[capacity];
            prevY = new int[capacity];
            life = new short[capacity];
        }
    }

    /**
     * Load an emitter from a binary file
     * @param file Reader to load the emitter from
     * @param bodies Body list containing the body being emitted from
     * @param effect Effect providing the modifiers, may be null
     * @return the loaded emitter
     */
    public static ParticleEmitter load(BinaryReader file, BodyList bodies, Effect effect) {
        // Fields are read in file order. Reordering these reads breaks every stored emitter.
        ParticleEmitter m = new ParticleEmitter();

        m.parent = bodies.getBody(file.readByte());
        m.relativeToParent = file.readByte() != 0;
        m.startPoint = file.readVector();
        m.endPoint = file.readVector();
        m.angleBase = file.readScalar();
        m.angleVariance = file.readScalar();
        m.speedBase = file.readScalar();
        m.speedVariance = file.readScalar();
        m.emitRate = file.readScalar();
        m.emitRateSpread = file.readScalar();
        // The emission rate is scaled by the body list scale. Scale 2048 halves it, and 4096 keeps
        // emitLimit equal to emitRate.
        m.emitLimit = (int) ((long) bodies.getScale() * m.emitRate) >> 12;
        m.emitLimitSpread = (int) ((long) bodies.getScale() * m.emitRateSpread) >> 12;
        m.lifeBase = file.readScalar();
        m.lifeVariance = file.readScalar();
        m.allocate(file.readInt());
        m.halfSize = file.readScalar();
        m.gravityScale = file.readScalar();
        m.dampingAmount = file.readScalar();

        if (file.getVersion() > 0x0700) {// Skip associated modifier ID if the version supports it
            // The stored string is read and discarded. Modifiers come from the effect instead.
            file.readUtf();

            if (effect != null) {
                m.modifiers = effect.getModifiers();
            }
        }

        return m;
    }
}

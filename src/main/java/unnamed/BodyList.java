/*
 * Holds one physics world and advances it. load reads every part from a BinaryReader in a fixed
 * order. The copy constructor clones a world by rebuilding each body and relinking springs,
 * emitters, scripts and events through a table indexed by body id. Each step runs under a lock on
 * the class itself, so step and selectBody never overlap, even across different worlds. A step
 * runs scripts, gravity, springs, contact detection, the contact solver, emitters and then motion.
 * Contacts found each step are kept in the world's list and in each body's list, and unmarked ones
 * return to a pool shared by all worlds.
 */
package unnamed;

import java.util.Vector;

/**
 * The world: bodies, springs, landscape, emitters, scripts and events, and the step that runs
 * them. Fixed point, 12 fraction bits.
 */
public class BodyList {

    /** Contacts that ended, kept for reuse. */
    static Contact[] contactPool = new Contact[64];
    /**
     * Number of pooled contacts; once it reaches 64, a contact that ends is dropped instead of
     * pooled.
     */
    static int poolCount = 0;

    /**
     * The shape table that bodies index into; a copied world shares this same object with its
     * source.
     */
    ShapeSet library = new ShapeSet();
    /**
     * After selectBody compacts it in place, stale entries may remain past bodyCount, so loops run
     * to bodyCount, not to the array length.
     */
    private Body[] bodies = new Body[0];
    private int bodyCount = 0;
    /**
     * Holds no empty slots: every assignment, including the trimmed copy made in selectBody, sizes
     * it to the number of springs.
     */
    private Constraint[] constraints = new Constraint[0];
    private Manifold landscape = new Manifold();
    ParticleEmitter[] emitters = new ParticleEmitter[0];
    /**
     * scripts, bodyTargets, commandIndex and commandHold are parallel arrays indexed by script
     * number; a null target keeps that script from advancing.
     */
    private CommandScript[] scripts = new CommandScript[0];
    Body[] bodyTargets = new Body[0];
    int[] commandIndex = new int[0];
    int[] commandHold = new int[0];
    RegistryList events = new RegistryList();
    /** The contacts of the last step. */
    Contact[] contacts = new Contact[16];
    /**
     * Number of live entries in contacts; findContacts sets it to zero before collision detection
     * refills the array.
     */
    int contactCount = 0;

    private Vec2 gravity = new Vec2();
    /**
     * 4096 is 1.0 with 12 fraction bits, so by default each step covers one time unit.
     */
    private int timeStep = 4096;
    private int scale = 4096;
    /**
     * Upper bound on the spring passes, and the exact number of contact passes, in each step.
     */
    private int iterations = 5;
    /** Body indexes in the order of their left bound. */
    private int[] order = new int[0];

    public BodyList() {
    }

    /** Copies a world, so that the copy runs on its own. */
    public BodyList(BodyList from) {
        gravity = new Vec2(from.gravity);
        timeStep = from.timeStep;
        scale = from.scale;
        iterations = from.iterations;
        library = from.library;
        bodyCount = from.bodyCount;
        bodies = new Body[bodyCount];
        // The id table is sized to the largest body id plus one: ids 0, 2 and 5 give a table of 6
        // with the unused slots null. Every body's index must be zero or more, or the store into
        // the table fails.
        int ids = 0;
        for (int i = 0; i < bodyCount; i++) {
            ids = Math.max(ids, from.bodies[i].index + 1);
        }
        Body[] table = new Body[ids];
        for (int i = 0; i < bodyCount; i++) {
            // Each body is rebuilt with its own position and velocity vectors, so moving one world
            // leaves the other still.
            bodies[i] = new Body(from.bodies[i]);
            table[bodies[i].index] = bodies[i];
        }
        // order only needs one slot per body, since findContacts refills it on every step.
        order = new int[bodyCount];
        constraints = new Constraint[from.constraints.length];
        for (int i = 0; i < constraints.length; i++) {
            // Springs are rebuilt through remap, which is given the id table of the copied bodies;
            // emitters and events below are handled the same way.
            constraints[i] = from.constraints[i].remap(table);
        }
        // The contact lists are not copied, so the copy starts with no contacts and finds every
        // one afresh on its first step.
        landscape = new Manifold(from.landscape);
        emitters = new ParticleEmitter[from.emitters.length];
        for (int i = 0; i < emitters.length; i++) {
            emitters[i] = from.emitters[i].rebind(table);
        }
        int n = from.scripts.length;
        scripts = new CommandScript[n];
        bodyTargets = new Body[n];
        commandIndex = new int[n];
        commandHold = new int[n];
        for (int i = 0; i < n; i++) {
            scripts[i] = new CommandScript(from.scripts[i]);
            // A script's target is looked up by the source target's id; a null source target stays
            // null and that script stays idle.
            bodyTargets[i] = from.bodyTargets[i] == null ? null : table[from.bodyTargets[i].index];
            commandIndex[i] = from.commandIndex[i];
            commandHold[i] = from.commandHold[i];
        }
        Vector items = from.events.getItems();
        for (int i = 0; i < items.size(); i++) {
            events.register(((WorldEvent) items.elementAt(i)).remap(table));
        }
    }

    /**
     * Reads a world: the version, the settings (gravity, time step, scale, solver iterations),
     * then shapes, compound shapes, bodies, springs, the landscape, emitters, scripts each with
     * its target body, and events.
     */
    public static BodyList load(BinaryReader file) {
        // The reads below follow the file's layout exactly, so changing their order changes the
        // format they accept.
        BodyList w = new BodyList();
        w.gravity = file.readVector();
        w.timeStep = file.readScalar();
        w.scale = file.readScalar();
        w.iterations = file.readByte();
        Vector shapes = w.library.getShapeTable();
        int n = file.readCount();
        for (int i = 0; i < n; i++) {
            // Plain shapes are read before compound ones, so CompoundShape.read can be handed a
            // table that already holds them; each shape's hitIndex is its position in that table.
            Shape s = Shape.load(file, null);
            s.hitIndex = shapes.size();
            shapes.addElement(s);
        }
        n = file.readCount();
        for (int i = 0; i < n; i++) {
            Shape s = CompoundShape.read(file, null, shapes);
            s.hitIndex = shapes.size();
            shapes.addElement(s);
        }
        n = file.readCount();
        w.bodies = new Body[n];
        w.order = new int[n];
        Vector list = new Vector();
        for (int i = 0; i < n; i++) {
            w.bodies[i] = Body.read(file, shapes, null);
            // A body's id is its position in the file, and springs are handed the bodies in that
            // same order.
            w.bodies[i].index = i;
            list.addElement(w.bodies[i]);
        }
        w.bodyCount = n;
        w.constraints = new Constraint[file.readCount()];
        for (int i = 0; i < w.constraints.length; i++) {
            w.constraints[i] = SpringJoint.read(file, list, null);
        }
        w.landscape = Manifold.readFrom(file);
        w.emitters = new ParticleEmitter[file.readCount()];
        for (int i = 0; i < w.emitters.length; i++) {
            w.emitters[i] = ParticleEmitter.load(file, w, null);
        }
        n = file.readCount();
        w.scripts = new CommandScript[n];
        w.bodyTargets = new Body[n];
        w.commandIndex = new int[n];
        w.commandHold = new int[n];
        for (int i = 0; i < n; i++) {
            w.scripts[i] = CommandScript.load(file);
            // The target is a byte id resolved through getBody; an id that matches no body leaves
            // a null target, and step never advances that script.
            w.bodyTargets[i] = w.getBody(file.readByte());
        }
        n = file.readCount();
        for (int i = 0; i < n; i++) {
            w.events.register(WorldEvent.read(file, w, null));
        }
        // The reader is closed here, so the caller must not read from it afterwards.
        file.close();
        return w;
    }

    /** Sets the number of solver iterations per step. */
    public final void setup(int iterations) {
        this.iterations = iterations;
    }

    public final Body[] getBodies() {
        return bodies;
    }

    public final int getBodyCount() {
        return bodyCount;
    }

    public final int getTimeStep() {
        return timeStep;
    }

    public final int getScale() {
        return scale;
    }

    /** The body with the given id, or null. */
    public final Body getBody(int id) {
        // The search is by id rather than by position, because selectBody shifts bodies down and
        // positions stop matching ids.
        for (int i = 0; i < bodyCount; i++) {
            if (bodies[i].index == id) {
                return bodies[i];
            }
        }
        return null;
    }

    public final Constraint[] getConstraints() {
        return constraints;
    }

    /** Takes the body out of the world, with the springs that hold it and its script. */
    public final void selectBody(Body b) {
        // Takes the same class lock as step, so a body is never removed in the middle of any
        // world's step.
        synchronized (BodyList.class) {
            int k = 0;
            // Compacts in place and keeps the order, dropping every entry equal to b: A, b, C with
            // count 3 become A, C with count 2, and slot 2 still holds C.
            for (int i = 0; i < bodyCount; i++) {
                if (bodies[i] != b) {
                    bodies[k++] = bodies[i];
                }
            }
            bodyCount = k;
            k = 0;
            for (int i = 0; i < constraints.length; i++) {
                if (!constraints[i].involves(b)) {
                    constraints[k++] = constraints[i];
                }
            }
            Constraint[] kept = new Constraint[k];
            System.arraycopy(constraints, 0, kept, 0, k);
            constraints = kept;
            // Scripts stay in their slots with a null target, which keeps the parallel arrays
            // aligned and makes step skip them.
            for (int i = 0; i < bodyTargets.length; i++) {
                if (bodyTargets[i] == b) {
                    bodyTargets[i] = null;
                }
            }
        }
    }

    /** Runs the world for one time step. */
    public final void step() {
        synchronized (BodyList.class) {
            int dt = timeStep;
            for (int i = 0; i < scripts.length; i++) {
                if (bodyTargets[i] != null) {
                    scripts[i].advance(i, this);
                }
            }
            for (int i = 0; i < bodyCount; i++) {
                // Gravity is added as velocity scaled by dt; applyVelocity leaves bodies that are
                // not dynamic unchanged.
                bodies[i].applyVelocity(gravity, dt);
            }
            for (int i = 0; i < constraints.length; i++) {
                constraints[i].step(dt);
            }
            boolean done = false;
            // Spring passes stop early once a whole pass reports every spring solved: with 5
            // iterations and all springs solved on the second pass, only two passes run.
            for (int it = 0; it < iterations && !done; it++) {
                done = true;
                for (int i = 0; i < constraints.length; i++) {
                    done &= constraints[i].solveStep(dt);
                }
            }
            // Contacts are found after gravity and springs have changed the velocities, each one
            // is warm started once, and then every contact is solved in all iterations passes with
            // no early stop.
            findContacts();
            for (int i = 0; i < contactCount; i++) {
                contacts[i].warmStart();
            }
            for (int it = 0; it < iterations; it++) {
                for (int i = 0; i < contactCount; i++) {
                    contacts[i].solve(dt);
                }
            }
            for (int i = 0; i < emitters.length; i++) {
                // Emitters run before bodies move, so particles are tested against the bounds left
                // by the previous move.
                runEmitter(emitters[i], dt);
            }
            for (int i = 0; i < bodyCount; i++) {
                // move also recomputes each body's world vertices and bounds, which the next
                // findContacts sorts and sweeps on.
                bodies[i].move(dt);
            }
        }
    }

    private void findContacts() {
        // Every contact from the last step is unmarked here; a contact set up again through init
        // is marked once more, and those still unmarked are pooled further down.
        for (int i = 0; i < contactCount; i++) {
            contacts[i].marked = false;
        }
        contactCount = 0;
        // Bodies in the order of their left bound, as the landscape sweep needs them
        for (int i = 0; i < bodyCount; i++) {
            // Insertion sort of body positions by minX, rebuilt from scratch each step, with ties
            // keeping the lower index first: minX values 30, 10, 20 give order 1, 2, 0.
            int j = i - 1;
            for (; j >= 0 && bodies[order[j]].minX > bodies[i].minX; j--) {
                order[j + 1] = order[j];
            }
            order[j + 1] = i;
        }
        // The landscape is reset, fed each body in minX order and compacted before any body pairs
        // are tested.
        landscape.reset();
        for (int i = 0; i < bodyCount; i++) {
            landscape.collectContacts(this, bodies[order[i]]);
        }
        landscape.compact();
        for (int i = 0; i < bodyCount; i++) {
            Body a = bodies[order[i]];
            // The inner loop stops at the first body whose left bound lies past a's right bound,
            // since every later one starts further right. A pair is then tested only if it
            // overlaps in y, at least one body has a non-zero inverse mass, both are active, and
            // their collision groups share no bit: groups 1 and 2 collide, groups 3 and 2 do not.
            for (int j = i + 1; j < bodyCount && bodies[order[j]].minX <= a.maxX; j++) {
                Body b = bodies[order[j]];
                if (b.minY <= a.maxY && a.minY <= b.maxY && (a.getInvMass() != 0 || b.getInvMass() != 0)
                        && a.active && b.active && (a.collisionGroup & b.collisionGroup) == 0) {
                    collide(a, b);
                }
            }
        }
        // Contacts between bodies that ended go back to the pool
        for (int i = 0; i < bodyCount; i++) {
            Body b = bodies[i];
            for (int j = 0; j < b.contactCount; j++) {
                Contact c = b.contacts[j];
                // A contact sits in both of its bodies' lists, so setting marked after the first
                // visit pools it once at most.
                if (!c.marked && poolCount < contactPool.length) {
                    contactPool[poolCount++] = c;
                }
                c.marked = true;
            }
            b.contactCount = 0;
        }
        // Contacts with the landscape's body stay only in the world's list; every other contact
        // found this step goes into both bodies' lists, where findContact looks it up.
        Body edges = landscape.getBody();
        for (int i = 0; i < contactCount; i++) {
            Contact c = contacts[i];
            if (c.bodyA != edges && c.bodyB != edges) {
                c.bodyA.addContact(c);
                c.bodyB.addContact(c);
            }
        }
    }

    private void collide(Body a, Body b) {
        // A compound is split into its children and every pair of children is tested, with a plain
        // shape counting as one child: a 3-child compound against a box makes 3 collideAt calls,
        // and add keeps only the non-null results.
        if (a.shape instanceof CompoundShape || b.shape instanceof CompoundShape) {
            int na = a.shape instanceof CompoundShape ? ((CompoundShape) a.shape).childCount() : 1;
            int nb = b.shape instanceof CompoundShape ? ((CompoundShape) b.shape).childCount() : 1;
            for (int i = 0; i < na; i++) {
                for (int j = 0; j < nb; j++) {
                    add(ContactSolver.collideAt(a, i, b, j));
                }
            }
        } else {
            add(ContactSolver.collide(a, b));
        }
    }

    private void add(Contact c) {
        if (c != null) {
            contacts = grow(contacts, contactCount);
            contacts[contactCount++] = c;
        }
    }

    private void runEmitter(ParticleEmitter e, int dt) {
        e.update(dt);
        e.applyForce(gravity, dt);
        landscape.queryContacts(e);
        for (int p = 0; p < e.capacity; p++) {
            // The body loop for a particle checks before each body that the particle's life is
            // positive, and tries a body only when the particle lies inside its bounds.
            for (int i = 0; i < bodyCount && e.life[p] > 0; i++) {
                Body b = bodies[i];
                if (e.posX[p] >= b.minX && e.posX[p] <= b.maxX && e.posY[p] >= b.minY && e.posY[p] <= b.maxY) {
                    Vec2 v = ContactSolver.findClipAxis(b, e.posX[p], e.posY[p]);
                    if (v != null) {
                        e.constrain(v, p);
                    }
                }
            }
        }
    }

    /**
     * Returns the same array while index count fits; otherwise returns a new array of twice the
     * length plus one with the old entries copied, so callers must keep the returned array.
     * Lengths go 0, 1, 3, 7, and 16 becomes 33; the plus one lets an empty array grow.
     */
    static Vec2[] grow(Vec2[] a, int count) {
        if (count < a.length) {
            return a;
        }
        Vec2[] b = new Vec2[a.length * 2 + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Same growth rule as the Vec2 version.
     */
    static short[] grow(short[] a, int count) {
        if (count < a.length) {
            return a;
        }
        short[] b = new short[a.length * 2 + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Same growth rule as the Vec2 version.
     */
    static int[] grow(int[] a, int count) {
        if (count < a.length) {
            return a;
        }
        int[] b = new int[a.length * 2 + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Same growth rule as the Vec2 version.
     */
    static Contact[] grow(Contact[] a, int count) {
        if (count < a.length) {
            return a;
        }
        Contact[] b = new Contact[a.length * 2 + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Drops the -1 entries, keeping the order of the others; returns the new count. */
    static int compactIndices(int[] indices, int count) {
        // Example: 4, -1, 7, -1 with count 4 become 4, 7 in the first two slots and 2 is returned,
        // while the later slots keep their old values.
        int k = 0;
        for (int i = 0; i < count; i++) {
            if (indices[i] != -1) {
                indices[k++] = indices[i];
            }
        }
        return k;
    }
}

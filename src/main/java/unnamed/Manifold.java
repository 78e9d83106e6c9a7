package unnamed;

/**
 * Static edge geometry that bodies and particles collide against.
 * Edges are kept sorted by the x coordinate of their left endpoint, so the
 * edges near a body can be collected with a sweep along x.
 */
public final class Manifold {

    /** Static body standing for the edges in the contacts created against them. */
    private Body sentinelBody;

    /** Shape of the sentinel body. */
    private Shape sentinelShape;

    /** Number of stored edges. */
    protected int pointCount = 0;

    /**
     * The three edge arrays are parallel and are always moved together; their capacity may exceed
     * pointCount.
     */
    protected Vec2[] pointsA; // left endpoints
    protected Vec2[] pointsB; // right endpoints
    protected short[] flags; /// Edge side flag; 1 and 2 are swapped when the endpoints get reordered.

    private int activeHead = 0; /// Next edge not yet taken into the active set.
    private int[] activeIndex = null; /// Edge indexes of the active set, -1 marks a free slot.
    private int activeCount = 0; /// How much of the indexes array is actually used.
    private int overlapCount = 0; /// Number of slots holding an edge.

    private int pairCount = 0;

    private Contact[] pairs;

    public Manifold() {
        pointsA = new Vec2[128];
        pointsB = new Vec2[128];
        flags = new short[128];
        activeIndex = new int[32];
        pairs = new Contact[32];
        sentinelShape = new Shape(new Vec2[]{});
        sentinelBody = new Body(0, 0, sentinelShape, false);
    }

    public Manifold(Manifold from) {
        this();
        if (from == null)
            return;

        sentinelShape.damping = from.sentinelShape.damping;
        sentinelShape.mass = from.sentinelShape.mass;
        pointCount = from.pointCount;
        // Capacity stays at least 128. The endpoints are new Vec2 objects. Only damping and mass
        // of the sentinel shape are taken over; the active set and the contact records start
        // empty.
        pointsA = new Vec2[Math.max(128, pointCount)];
        pointsB = new Vec2[Math.max(128, pointCount)];
        flags = new short[Math.max(128, pointCount)];
        for (int i = 0; i < pointCount; i++) {
            pointsA[i] = new Vec2(from.pointsA[i]);
            pointsB[i] = new Vec2(from.pointsB[i]);
            flags[i] = from.flags[i];
        }
    }

    /** Reads the edges and the sentinel shape of a Manifold from a stream. */
    public static Manifold readFrom(BinaryReader is) {
        Manifold m = new Manifold();
        // Stream layout is the edge count, then two vectors and a flag byte per edge, then the
        // sentinel shape.
        int cnt = is.readInt();
        for (int i = 0; i < cnt; i++) {
            Vec2 a = is.readVector();
            Vec2 b = is.readVector();
            short z = (short)is.readByte();
            m.addPair(a, b, z);
        }
        m.sentinelShape = Shape.load(is, null);
        // The body is rebuilt so it refers to the shape just read, not the one the constructor
        // made.
        m.sentinelBody = new Body(0, 0, m.sentinelShape, false);
        return m;
    }

    /** Adds an edge and keeps the edges sorted by their left endpoint.
     * @param a One endpoint of the edge
     * @param b The other endpoint of the edge
     * @param flags Side flag; 1 and 2 are swapped if the endpoints have to be reordered.
     */
    public final void addPair(Vec2 a, Vec2 b, short flags) {
        // Equal x counts as reversed, so b becomes the left endpoint and a nonzero flag is swapped
        // too. This keeps flag and endpoint order consistent. Flag 0 never changes.
        Vec2 _a = a.x < b.x ? a : b;
        Vec2 _b = a.x < b.x ? b : a;
        short _flags = ( b.x <= a.x & flags != 0) ? ( flags == 2 ? (short)1 : (short)2) : flags;
        this.pointsA = BodyList.grow(this.pointsA, this.pointCount);
        this.pointsB = BodyList.grow(this.pointsB, this.pointCount);
        this.flags = BodyList.grow(this.flags, this.pointCount);
        this.pointsA[this.pointCount] = _a;
        this.pointsB[this.pointCount] = _b;
        this.flags[this.pointCount] = _flags;
        this.pointCount++;

        {
            int c, d;
            Vec2 a2;
            Vec2 b2;
            short flags2;
            // Insertion sort over all edges. The earlier edges are already sorted, so only the new
            // last edge moves. The strict > keeps edges with equal left x in insertion order.
            for(c = 1; c < this.pointCount; c++)
            {
                a2 = this.pointsA[c];
                b2 = this.pointsB[c];
                flags2 = this.flags[c];
                for(d = c - 1; d >= 0; d--)
                    if(this.pointsA[d].x > a2.x) {
                        this.pointsA[d + 1] = this.pointsA[d];
                        this.pointsB[d + 1] = this.pointsB[d];
                        this.flags[d + 1] = this.flags[d];
                    }
                    else
                        break;
                this.pointsA[d + 1] = a2;
                this.pointsB[d + 1] = b2;
                this.flags[d + 1] = flags2;
            }
        }
    }

    /** Resets the active edge set. */
    protected final void reset() {
        // activeHead only moves forward, so edges it has passed are not seen again until this
        // runs.
        activeHead = 0;
        activeIndex = new int[32];
        activeCount= 0;
        overlapCount = 0;
    }

    /** Collides a body against the edges near it and appends the resulting contacts to the list. */
    protected final void collectContacts(BodyList col, Body b) {

        // Skip inactive bodies and bodies sharing a collision group with the sentinel body.
        if(!b.active)
            return;
        // Bitmask test: any shared bit excludes the body.
        if((b.collisionGroup & sentinelBody.collisionGroup) != 0)
            return;

        // Step 0: drop active edges that end left of the body.
        {
            int c;
            for (c = 0; c < activeCount; c++)
            {
                if(activeIndex[c] == -1)
                    continue;
                if (pointsB[activeIndex[c]].x < b.minX)
                {
                    // Only the slot is freed. activeCount stays, so later slots keep their
                    // positions.
                    overlapCount--;
                    activeIndex[c] = -1;
                }
            }
        }

        // Step 1: take in edges that start left of the body's right side.
        // The search for a free slot carries on from where it last stopped.
        int c = 0;
        // Edges passed here are never revisited before reset. Between resets, bodies must
        // therefore come in nondecreasing minX order, or edges are missed. c lives outside the
        // loop, so each free-slot search resumes after the slot filled last.
        while(activeHead < pointCount && pointsA[activeHead].x < b.maxX)
        {
            // Edge ends left of the body.
            if(pointsB[activeHead].x < b.minX)
            {
                activeHead++;
                continue;
            }
            // Reuse a free slot, or append a new one.
            {
                boolean filled = true;
                for(; c < activeCount; c++)
                {
                    if(activeIndex[c] == -1)
                    {
                        activeIndex[c] = activeHead;
                        overlapCount++;
                        filled = false;
                        break;
                    }
                }
                if(filled)
                {
                    activeIndex = BodyList.grow(activeIndex, activeCount);
                    activeIndex[activeCount++] = activeHead;
                    overlapCount++;
                }
                // Pack the slots once more than half of them are free.
                if (activeCount > overlapCount << 1)
                {
                    activeCount = BodyList.compactIndices(activeIndex, activeCount);
                }
            }
            activeHead++;
        }

        // Step 2: collide the body against the active edges that overlap it vertically.
        {
            for (c = 0; c < activeCount; c++)
            {
                if(activeIndex[c] < 0)
                    continue;
                // Inclusive test of the body's y range against the edge's y extent, whichever
                // endpoint is higher.
                if((b.minY <= Math.max(pointsB[activeIndex[c]].y, pointsA[activeIndex[c]].y) &&
                        Math.min(pointsA[activeIndex[c]].y, pointsB[activeIndex[c]].y) <= b.maxY))
                {
                    int i = activeIndex[c];
                    // A compound body is tested child by child, so one edge can yield a contact
                    // per child.
                    if (b.shape instanceof CompoundShape)
                    {
                        int z = ((CompoundShape)b.shape).childCount();
                        for (int j = 0; j < z; j++)
                        {
                            Contact t;
                            if ((t = ContactSolver.collideWithManifoldAt(b, j, this, i)) != null) {
                                col.contacts = BodyList.grow(col.contacts, col.contactCount);
                                col.contacts[col.contactCount] = t;
                                col.contactCount++;
                            }
                        }
                    }
                    else {
                        {
                            Contact t;
                            if ((t = ContactSolver.collideWithManifold(b, this, i)) != null) {
                                col.contacts = BodyList.grow(col.contacts, col.contactCount);
                                col.contacts[col.contactCount] = t;
                                col.contactCount++;
                            }
                        }
                    }
                }
            }
        }
    }

    protected final void compact() {
        // First, run through the list for records that are no longer marked.
        {
            int i;
            // Records that are null or still marked stay. Others go to the pool while it has room
            // and are dropped otherwise; either way their slot is nulled.
            for (i = 0; i < pairCount; i++)
                if (pairs[i] == null || pairs[i].marked)
                    continue;
                // If there's still space in the freelist, add to the freelist.
                else {
                    if (BodyList.poolCount < BodyList.contactPool.length)
                    {
                        BodyList.contactPool[BodyList.poolCount++] = pairs[i];
                        pairs[i].marked = true;
                    }
                    pairs[i] = null;
                }
        }
        // Run through the list and compact
        int newsz;
        {
            int head, tail;
            newsz = pairCount;
            // Moves the last record into the first empty slot, so order is not kept. Example: [A,
            // -, B, -, C] becomes [A, C, B] with pairCount 3.
            for (head = 0, tail = pairCount - 1; head < tail; tail--)
            {
                while(pairs[head] != null && head < tail)
                    head++;
                while(pairs[tail] == null && head < tail)
                    tail--;
                if(head < tail)
                {
                    pairs[head] = pairs[tail];
                    pairs[tail] = null;
                    // Every slot from tail onwards is now empty, so trimming can start here.
                    newsz = tail;
                }
            }
        }
        // Once compacted, drop the empty slots at the end.
        {
            int i;
            for (i = newsz; i > 0; i--)
            if (pairs[i - 1] == null)
                continue;
            else
                break;
            pairCount = i;
        }
    }

    protected final void appendRecord(Contact r) {
        this.pairs = BodyList.grow(this.pairs, this.pairCount);
        this.pairs[this.pairCount] = r;
        this.pairCount++;
    }

    public final void getEndpoints(Vec2[] v, Contact r) {
        // The edge index is on the side of the contact that refers to the sentinel body.
        int idx = r.bodyA == sentinelBody ? r.indexA : r.indexB;
        v[0] = pointsA[idx];
        v[1] = pointsB[idx];
    }

    /**
     * Matches a record in either orientation, with the indexes swapped when obj is the second
     * body.
     */
    protected final Contact findRecord(Body obj, int idx1, int idx2) {
        int i;
        Contact r;
        for (i = 0; i < pairCount; i++)
            if ((r = pairs[i]) != null && ((r.bodyA == obj && idx1 == r.indexA && idx2 == r.indexB) || (r.bodyB == obj && idx1 == r.indexB && idx2 == r.indexA)))
                return pairs[i];
        return null;
    }

    /** Tests the particles of an emitter against the edges and constrains those that hit one.
     * For each edge, particles entirely left of it are skipped and the following particles are
     * tested until one lies entirely right of it. */
    public final void queryContacts(ParticleEmitter pe) {
        // p only moves forward. Edges come in nondecreasing left x, so a particle with both
        // positions left of one edge is left of every later edge too.
        int p = 0;
        int head, q;
        Vec2 v;
        for(head = 0; head < pointCount; head++)
        {
            while(p < pe.capacity && (pe.life[p] <= 0 || pointsA[head].x > pe.posX[p] && pointsA[head].x > pe.prevX[p]))
                p++;
            // An edge's test stops at the first live particle whose two positions both lie at or
            // right of the edge's right x. Later particles are reached only if the emitter keeps
            // them ordered by x. Dead particles are stepped over.
            for(q = p; q < pe.capacity && (pe.life[q] <= 0 || pointsB[head].x > pe.posX[q] || pointsB[head].x > pe.prevX[q]); q++)
                if(pe.life[q] > 0 && (v = ContactSolver.findEdgeCrossing(this, head, pe.posX[q], pe.posY[q], pe.prevX[q], pe.prevY[q])) != null)
                {
                    pe.constrain(v, q);
                }
        }
    }

    /** Gets the sentinel body associated with the manifold. */
    public final Body getBody() {
        return sentinelBody;
    }
}

package unnamed;

/**
 * Static utility class responsible for detecting collisions between bodies and
 * producing Contact information. Supports circle-circle, circle-polygon and
 * polygon-polygon pairs, compound shapes, and collisions against single edges
 * stored in a Manifold.
 * <p>
 * Contact allocation is handled by the obtainContact() method using
 * the pool kept in BodyList.
 */
public final class ContactSolver
{
    // Value returned by the separation tests when a separating axis exists.
    private static final long NO_SAT_COLLISION = Integer.MIN_VALUE;

    // Temporary vectors reused for axis projection, support mapping, etc.
    // Avoids per-call allocations by reusing global scratch values.
    private static Vec2 scratchA = new Vec2();
    private static Vec2 scratchB = new Vec2();
    private static Vec2 scratchC = new Vec2();
    private static Vec2 scratchD = new Vec2();
    private static Vec2 edgeTmp = new Vec2();
    private static Vec2 edgeNormal = new Vec2();
    private static Vec2 bestPoint = new Vec2();
    private static Vec2 contactPoint = new Vec2();
    private static Vec2 fallbackPoint = new Vec2();
    private static Vec2 axisTmp = new Vec2();

    // True when the best axis came from a face of the first body.
    private static boolean flipped = false;

    // Separation along the current best axis.
    private static int bestSeparation = 0;

    // used when clipping produces 2-point manifolds
    // One buffer per body
    private static Vec2[] supportPoints = new Vec2[2];
    private static Vec2[] supportPointsB = new Vec2[2];
    private static int[] supportIndices = new int[2];
    private static int[] supportIndicesB = new int[2];

    // The two end points of the edge currently being tested.
    private static Vec2[] edgePair = new Vec2[2];

    // Normals used for the two vertices of a single edge.
    private static Vec2[] unitEdges;

    // Normals used during axis projection.
    private static Vec2[] normalsA, normalsB;
    static {
        unitEdges = new Vec2[2];
        unitEdges[0] = new Vec2();
        unitEdges[1] = new Vec2();
    }

    /**
     * Main collision entry point.
     * <p>
     * Delegates between different collision algorithms based on shape type:
     * <ul>
     *     <li>circle and circle</li>
     *     <li>circle and polygon</li>
     *     <li>polygon and polygon</li>
     * </ul>
     * For compound bodies this defaults to the child with index 0.
     */
    public static Contact collide(Body a, Body b)
    {
        // searches the set of contacts in a to see if a contact already
        // exists with object b. If we found a contact, we use it.
        // Otherwise, a new contact is created.
        Contact contact = a.findContact(b);

        // A contact marked ignored suppresses the pair entirely, so no new one is created for it.
        if (contact != null && contact.ignored)
            return null;

        // Polygons are always passed first to the polygon-circle handler, so the order of a and b
        // may swap.
        if (a.shape.vertices.length > 1) {
            if (b.shape.vertices.length > 1) {
                // polygon against polygon
                return collidePolygons(a, 0, b, 0, contact);
            }
            else {
                // polygon against circle
                return collidePolygonCircle(a, 0, b, 0, contact);
            }
        }
        else if (b.shape.vertices.length > 1) {
            // circle against polygon
            return collidePolygonCircle(b, 0, a, 0, contact);
        }
        else {
            // circle against circle
            return collideCircles(a, 0, b, 0, contact);
        }
    }

    /**
     * Collision entry point for compound bodies.
     * Chooses the correct narrow-phase resolution path based on the types
     * of the children being tested (circle or polygon).
     */
    public static Contact collideAt(Body a, int featureA, Body b, int featureB)
    {
        // must return null if contact was ignored
        Contact contact = a.findContactAt(featureA, b, featureB);

        if (contact != null && contact.ignored)
            return null;

        boolean isPolyA;
        boolean isPolyB;

        // If we're dealing with a compound body, we need
        // to switch to the respective structs
        if (a.shape instanceof CompoundShape)
            isPolyA = (((CompoundShape)a.shape).children[featureA].vertices.length > 1);
        else
            isPolyA = (a.shape.vertices.length > 1);

        if (b.shape instanceof CompoundShape)
            isPolyB = (((CompoundShape)b.shape).children[featureB].vertices.length > 1);
        else
            isPolyB = (b.shape.vertices.length > 1);

        if (isPolyA) {
            if (isPolyB) {
                // polygon against polygon
                return collidePolygons(a, featureA, b, featureB, contact);
            }
            else {
                // polygon against circle
                return collidePolygonCircle(a, featureA, b, featureB, contact);
            }
        }
        else if (isPolyB) {
            // circle against polygon
            return collidePolygonCircle(b, featureB, a, featureA, contact);
        }
        else {
            // circle against circle
            return collideCircles(a, featureA, b, featureB, contact);
        }
    }

    /**
     * Collides body 'a' against the edge 'indexB' stored in 'manifold'.
     * Reuses the existing contact when available.
     * Adds a newly created contact to the manifold.
     */
    protected static Contact collideWithManifold(Body a, Manifold manifold, int indexB) {

        // must return null if contact was ignored
        Contact contact = manifold.findRecord(a, 0, indexB);

        if (contact != null && contact.ignored)
            return null;

        Contact tmp;

        if (a.shape.vertices.length > 1) {
            tmp = collidePolygonEdge(a, 0, manifold.getBody(), indexB, manifold.pointsA[indexB], manifold.pointsB[indexB], manifold.flags[indexB], contact);
        }
        else {
            tmp = collideCircleEdge(a, 0, manifold.getBody(), indexB, manifold.pointsA[indexB], manifold.pointsB[indexB], manifold.flags[indexB], contact);
        }

        // A differing result means a new contact was made; a null result also differs from an
        // existing contact and is passed to appendRecord.
        if (tmp != contact) {
            // Contact is new, so insert it into the manifold
            manifold.appendRecord(tmp);
        }

        // When the contact stops, its ignored flag is cleared.
        if (tmp == null && contact != null) {
            // No collision any more, so clear the flag of the existing contact
            contact.ignored = false;
        }

        return tmp;
    }

    /**
     * Collides child 'indexA' of body 'a' against the edge 'indexB' stored in 'manifold'.
     * Adds a newly created contact to the manifold.
     */
    protected static Contact collideWithManifoldAt(Body a, int indexA, Manifold manifold, int indexB) {

        // must return null if contact was ignored
        Contact contact = manifold.findRecord(a,indexA,indexB);

        if (contact != null && contact.ignored)
            return null;

        Contact tmp;

        boolean isPolyA;

        Shape shapeA = a.shape;

        if (shapeA instanceof CompoundShape) {
            CompoundShape compA = (CompoundShape)shapeA;
            isPolyA = (compA.children[indexA].vertices.length > 1);
        } else {
            isPolyA = (shapeA.vertices.length > 1);
        }

        if (isPolyA) {
            tmp = collidePolygonEdge(a, indexA, manifold.getBody(), indexB, manifold.pointsA[indexB], manifold.pointsB[indexB], manifold.flags[indexB], contact);
        } else {
            tmp = collideCircleEdge(a, indexA, manifold.getBody(), indexB, manifold.pointsA[indexB], manifold.pointsB[indexB], manifold.flags[indexB], contact);
        }

        if (tmp != contact) {
            // Contact is new, so insert it into the manifold
            manifold.appendRecord(tmp);
        }

        if (tmp == null && contact != null) {
            // No collision any more, so clear the flag of the existing contact
            contact.ignored = false;
        }

        return tmp;
    }

    /**
     * Tests whether the segment from (fromX, fromY) to (toX, toY) crosses the
     * edge 'index' stored in 'manifold'. Returns the edge normal scaled by the
     * distance of the start point from the edge, or null.
     */
    protected static Vec2 findEdgeCrossing(Manifold manifold, int index, int fromX, int fromY, int toX, int toY) {

        // The edge's two end points are stored in pointsA and pointsB at the same index.
        edgePair[0] = manifold.pointsA[index];
        edgePair[1] = manifold.pointsB[index];
        edgeNormal.set(edgePair[1]);
        edgeNormal.sub(edgePair[0]);
        edgeNormal.normalize();
        // After perp the unit vector is the edge normal, so the side test below projects onto it
        // and the cross products measure position along the edge.
        edgeNormal.perp();
        scratchB.set(fromX, fromY);
        scratchC.set(toX, toY);

        bestSeparation = Integer.MIN_VALUE;

        // Positions along the edge of its end points and of the start point
        long sideA = (edgeNormal.x * (long)edgePair[0].y - edgeNormal.y * (long)edgePair[0].x) >> 12;
        long sideB = (edgeNormal.x * (long)edgePair[1].y - edgeNormal.y * (long)edgePair[1].x) >> 12;
        long sideStart = (edgeNormal.x * (long)scratchB.y - edgeNormal.y * (long)scratchB.x) >> 12;
        long offsetA = sideA - sideStart;
        long offsetB = sideB - sideStart;

        // The start point must lie between the end points of the edge
        if (offsetA > 0 && offsetB < 0 || offsetA < 0 && offsetB > 0) {
            long edgeDistance = (edgeNormal.x * (long)edgePair[0].x + edgeNormal.y * (long)edgePair[0].y) >> 12;
            long startDistance = (edgeNormal.x * (long)scratchB.x + edgeNormal.y * (long)scratchB.y) >> 12;
            long endDistance = (edgeNormal.x * (long)scratchC.x + edgeNormal.y * (long)scratchC.y) >> 12;
            long startOffset = startDistance - edgeDistance;
            long endOffset = endDistance - edgeDistance;

            // The end point must be on the other side, more than 32 units away
            if (startOffset > 0 && endOffset < -32 || startOffset < 0 && endOffset > 32) {
                edgeNormal.scale(startOffset);
                return edgeNormal;
            }
        }

        return null;
    }

    /**
     * Tests the point (x, y) against body 'a'.
     * Returns the penetration vector, or null if the point is outside.
     */
    protected static Vec2 findClipAxis(Body a, int x, int y) {

        Vec2 result = null;

        if (a.shape.vertices.length > 1) {

            // Perform SAT on A (polygon) against the point

            Vec2[] worldVertsA = a.worldVertices();
            Vec2[] worldNormalsA = a.worldNormals();
            normalsA = a.normals;
            normalsB = unitEdges;

            // The tested point and a reference vertex of a.
            Vec2 va = scratchB;
            va.set(x, y);
            Vec2 vb = scratchC;

            bestSeparation = Integer.MIN_VALUE;

            for (int i = 0; i < worldNormalsA.length; i++) {
                long distance = ContactSolver.minSeparationCircle(worldVertsA, 0, worldVertsA.length, va, 0, 0, worldNormalsA[i]);

                // minSeparationCircle returns Integer.MIN_VALUE when separated, so any negative
                // value means the point is outside.
                if (distance < 0) {
                    // An axis separating the bodies was found, so return immediately
                    return result;
                }
                else {
                    // The shallowest face is kept, and the first face is always accepted.
                    if (distance < bestSeparation || bestSeparation == Integer.MIN_VALUE) {
                        bestPoint.set(worldNormalsA[i]);
                        bestSeparation = (int)distance;
                    }
                }
            }

            Vec2 pos = a.worldVertex(a.shape.centroid);
            vb.set(pos);

            scratchA.setDifference(va, vb);

            // The penetration vector is turned to point against the tested point's offset from a's
            // reference vertex.
            long sign = (scratchA.x * (long)bestPoint.x + scratchA.y * (long)bestPoint.y) >> 12;
            if (sign > 0)
                bestPoint.multiply(-1);
            bestPoint.scale((long)bestSeparation);

            result = bestPoint;
            return result;
        }
        else {

            // Circle: the point penetrates if it is inside the radius

            edgeTmp.x = a.position.x;
            edgeTmp.y = a.position.y;
            edgeTmp.x -= x;
            edgeTmp.y -= y;

            int distance = edgeTmp.length();

            // The point is inside when it is within the radius; a point exactly at the centre is
            // rejected because it has no direction.
            if (distance - a.shape.radiusScaled <= 0 && distance != 0) {
                result = edgeTmp;
            }

            return result;
        }
    }

    /**
     * Circle-circle collision handler.
     * Measures the distance between both centres against the sum of the
     * radii and adds a single contact point on the surface of 'a'.
     * Returns null when no real penetration exists.
     */
    private static Contact collideCircles(Body a, int elemA, Body b, int elemB, Contact contact) {

        edgeTmp.x = a.position.x;
        edgeTmp.y = a.position.y;
        edgeTmp.sub(b.position);

        Shape v, f;
        int vertexIdx, faceIdx;

        // If we have to deal with compound bodies, we need
        // to set the shapes and indices accordingly.
        if(a.shape instanceof CompoundShape) {
            v = ((CompoundShape) a.shape).children[elemA];
            vertexIdx = ((CompoundShape) a.shape).childStart[elemA];
        }
        else {
            v = a.shape;
            vertexIdx = 0;
        }

        if(b.shape instanceof CompoundShape) {
            f = ((CompoundShape) b.shape).children[elemB];
            faceIdx = ((CompoundShape) b.shape).childStart[elemB];
        }
        else {
            f = b.shape;
            faceIdx = 0;
        }

        // Projects the centre offset onto the first normal of each shape as a fixed-point dot
        // product.
        long separation1 = (a.normals[vertexIdx].x * (long)edgeTmp.x + a.normals[vertexIdx].y * (long)edgeTmp.y) >> 12;
        long separation2 = (b.normals[faceIdx].x * (long)edgeTmp.x + b.normals[faceIdx].y * (long)edgeTmp.y) >> 12;
        int len;
        int distance = len = edgeTmp.length();

        // Coincident centres give no direction for a normal, so no contact is made.
        if (distance == 0)
            return null;

        // The allowed gap is the normals' difference along the offset, scaled by 4096 and divided
        // by the distance, floored at zero.
        separation2 = Math.max((-separation1 + separation2) * 4096 / distance, 0);
        distance -= v.radiusScaled + f.radiusScaled;

        // Past the allowed gap the circles count as apart; a negative distance after subtracting
        // the radii means they overlap.
        if (distance > separation2)
            return null;

        // The offset is divided by its length to a unit normal, then scaled by minus v's radius to
        // place the contact on a's surface.
        edgeTmp.divide(len);
        scratchB.set(a.position);
        scratchB.addScaled(edgeTmp, -v.radiusScaled);

        contact = obtainContact(contact, edgeTmp, a, elemA, b, elemB);
        // Separation is passed as -distance, so overlapping circles give a positive depth.
        contact.addPoint(scratchB, -distance, true);

        return contact;
    }

    /**
     * Polygon-circle collision handler: 'a' is the polygon, 'b' the circle.
     */
    private static Contact collidePolygonCircle(Body a, int fromWall, Body b, int toWall, Contact contact) {

        // Clip vertices on the reference axis to define contact
        Vec2[] worldVertsA = a.worldVertices();
        Vec2[] worldNormalsA = a.worldNormals();
        normalsA = a.normals;
        normalsB = b.normals;

        Shape shapeA, shapeB;
        int startWallA, startWallB, endWallA;//  vertex indices
        int startWallAa, endWallAa; // normal indices

        // If we have to deal with compound bodies, we need
        // to set the shapes and indices accordingly.
        if(a.shape instanceof CompoundShape) {
            shapeA = ((CompoundShape) a.shape).children[fromWall];
            // Vertex indexing
            startWallA = ((CompoundShape) a.shape).childStart[fromWall];
            endWallA = ((CompoundShape) a.shape).childStart[fromWall+1];
            // Normal indexing
            startWallAa = ((CompoundShape) a.shape).childIndexStart[fromWall];
            endWallAa = ((CompoundShape) a.shape).childIndexStart[fromWall+1];
        }
        else {
            shapeA = a.shape;
            // Vertex indexing
            startWallA = 0;
            endWallA =  shapeA.vertices.length;
            // Normal indexing
            startWallAa = 0;
            endWallAa =  worldNormalsA.length;
        }

        if(b.shape instanceof CompoundShape) {
            shapeB = ((CompoundShape) b.shape).children[toWall];
            startWallB = ((CompoundShape) b.shape).childStart[toWall];
        }
        else {
            shapeB = b.shape;
            startWallB = 0;
        }

        bestSeparation = Integer.MIN_VALUE;

        // Find axis of least penetration using SAT
        for (int i = startWallAa; i < endWallAa; ++i) {
            // startWallB picks b's normal for the circle tolerance.
            long separation = minSeparationCircle( worldVertsA, startWallA, endWallA, b.position, shapeB.radiusScaled, startWallB, worldNormalsA[i]);

            // if we found a separating axis, we return immediately
            if (separation == NO_SAT_COLLISION)
                return null;
            // else we update the max separation axis
            else if (separation >= bestSeparation && bestSeparation != Integer.MIN_VALUE)
                continue;

            bestPoint.set(worldNormalsA[i]);
            bestSeparation = (int)separation;
        }

        // also test the axes from the nearby vertices of a to the centre of b
        int vertexSeparation = b.shape.maxExtent + a.shape.maxExtent;

        boolean collision = false;

        // Vertex position of a relative to b
        for (int i = startWallA; i < endWallA; i++) {
            edgeTmp.setDifference(worldVertsA[i], b.position);

            int distance = edgeTmp.length();

            if (distance < vertexSeparation) {
                vertexSeparation = distance;
                fallbackPoint.set(edgeTmp);
                collision = true;
            }
        }

        if (collision) {
            fallbackPoint.normalize();
            long separation = minSeparationCircle(worldVertsA, startWallA, endWallA, b.position, shapeB.radiusScaled, startWallB, fallbackPoint);

            if (separation == NO_SAT_COLLISION) {
                return null;
            }
            else if (separation < bestSeparation + 256 || bestSeparation == Integer.MIN_VALUE) {
                bestPoint.set(fallbackPoint);
                bestSeparation = (int)separation;
            }
        }

        // separation exists, set contact normal
        scratchB.set(a.worldVertex(shapeA.centroid));

        Vec2 pos = b.worldVertex(shapeB.centroid);
        scratchC.set(pos);

        // vertex of b - vertex of a
        scratchA.setDifference(scratchC, scratchB);

        // Same orientation rule as for two polygons: the normal is turned so it does not point
        // from a towards b's reference vertex.
        long sign = (scratchA.x * (long)bestPoint.x + scratchA.y * (long)bestPoint.y) >> 12;
        if (sign > 0)
            bestPoint.multiply(-1);

        contactPoint.x = bestPoint.x;
        contactPoint.y = bestPoint.y;

        // The a is the reference body and b
        // the incident body
        contact = obtainContact(contact, contactPoint, a, fromWall, b, toWall);

        // Find the support points of a along the axis
        int count = clipSegment(worldVertsA, startWallA, endWallA, bestPoint, supportPoints, supportIndices);

        return applySingleContact(contact, b, shapeB, bestPoint, count);
    }

    /**
     * Performs contact generation for two polygons using the
     * Separating Axis Theorem (SAT).
     * <p>
     * This routine:
     * <ul>
     *   <li>Tests all face normals of both polygons for separation</li>
     *   <li>Chooses the minimum penetration axis</li>
     *   <li>Finds up to two support points on each polygon along that axis</li>
     * </ul>
     * Accounts for both compound (multi-feature) objects and simple polygons.
     *
     * @param a Reference body
     * @param fromWall Feature index of a (for compound polygons)
     * @param b Incident body
     * @param toWall Feature index of b (for compound polygons)
     * @param contact Existing contact to reuse, or null to allocate a new one
     * @return The generated contact, or null if no collision occurred
     */
    private static Contact collidePolygons(Body a, int fromWall, Body b, int toWall, Contact contact) {

        Vec2[] worldVertsA = a.worldVertices();
        Vec2[] worldVertsB = b.worldVertices();

        Vec2 worldNormalsA[] = a.worldNormals();
        Vec2 worldNormalsB[] = b.worldNormals();

        normalsA = a.normals;
        normalsB = b.normals;

        Shape shapeA, shapeB;
        int startWallA, startWallB, endWallA, endWallB;//  vertex indices
        int startWallAa, startWallBa, endWallAa, endWallBa; // normal indices
        long epsilon;

        // If we have to deal with compound bodies, we need
        // to set the shapes and indices accordingly.
        if(a.shape instanceof CompoundShape) {
            shapeA = ((CompoundShape) a.shape).children[fromWall];
            // Vertex indexing
            startWallA = ((CompoundShape) a.shape).childStart[fromWall];
            endWallA = ((CompoundShape) a.shape).childStart[fromWall+1];
            // Normal indexing
            startWallAa = ((CompoundShape) a.shape).childIndexStart[fromWall];
            endWallAa = ((CompoundShape) a.shape).childIndexStart[fromWall+1];
        }
        else {
            shapeA = a.shape;
            // Vertex indexing
            startWallA = 0;
            endWallA =  shapeA.vertices.length;
            // Normal indexing
            startWallAa = 0;
            endWallAa =  worldNormalsA.length;
        }

        if(b.shape instanceof CompoundShape) {
            shapeB = ((CompoundShape) b.shape).children[toWall];
            startWallB = ((CompoundShape) b.shape).childStart[toWall];
            endWallB = ((CompoundShape) b.shape).childStart[toWall+1];
            startWallBa = ((CompoundShape) b.shape).childIndexStart[toWall];
            endWallBa =  ((CompoundShape) b.shape).childIndexStart[toWall+1];
        }
        else {
            shapeB = b.shape;
            startWallB = 0;
            endWallB = shapeB.vertices.length;
            startWallBa = 0;
            endWallBa = worldNormalsB.length;
        }

        epsilon = 0;

      /*
       Find the axis of least penetration among the face normals of A and B.
       Among axes whose separation is below 320, the one most perpendicular
       to the relative velocity of the bodies is preferred.
      */

        bestSeparation = Integer.MIN_VALUE;
        // Relative velocity of a against b; among shallow axes (separation below 320) the one with
        // the largest cross product with it wins, and epsilon holds that best value.
        axisTmp.setDifference(a.velocity, b.velocity);
        // Test all faces of A
        for ( int i = startWallAa; i < endWallAa; i++ ) {
            long separation = minSeparation( worldVertsA, startWallA, endWallA, worldVertsB, startWallB, endWallB, worldNormalsA[i]);

            // if we found a separating axis, we return immediately
            if ( separation == NO_SAT_COLLISION )
                return null;
            // else we update the max separation axis
            if ( separation >= bestSeparation && bestSeparation != Integer.MIN_VALUE ) {
                if ( separation < 320 ) {
                    long crossProduct1 = Math.abs((worldNormalsA[i].x * (long)axisTmp.y - worldNormalsA[i].y * (long)axisTmp.x) >> 12);
                    if (crossProduct1 < epsilon)
                        continue;

                    bestPoint.set(worldNormalsA[i]);
                    bestSeparation = (int)separation;
                    flipped = true;
                    epsilon = crossProduct1;
                }
            }
            else if ( separation < 320 ) {
                long crossProduct1 = Math.abs((worldNormalsA[i].x * (long)axisTmp.y - worldNormalsA[i].y * (long)axisTmp.x) >> 12);
                if (crossProduct1 < epsilon)
                    continue;

                bestPoint.set(worldNormalsA[i]);
                bestSeparation = (int)separation;
                flipped = true;
                epsilon = crossProduct1;
            }
            else {
                bestPoint.set(worldNormalsA[i]);
                bestSeparation = (int)separation;
                flipped = true;
            }
        }

        // Test all faces of B in the same way
        for ( int i = startWallBa; i < endWallBa; ++i ) {
            long separation = minSeparation( worldVertsA, startWallA, endWallA, worldVertsB, startWallB, endWallB, worldNormalsB[i]);

            if ( separation == NO_SAT_COLLISION )
                return null;
            // For b's faces a strictly smaller separation replaces the best; an equal or larger
            // one can still win if shallow and more perpendicular to the motion.
            if ( separation < bestSeparation ) {
                if ( separation < 320 ) {
                    long crossProduct1 = Math.abs(( worldNormalsB[i].x * (long)axisTmp.y - worldNormalsB[i].y * (long)axisTmp.x ) >> 12);
                    if ( crossProduct1 < epsilon )
                        continue;

                    epsilon = crossProduct1;
                    bestPoint.set( worldNormalsB[i] );
                    bestSeparation = (int)separation;
                    flipped = false;
                }
                else {
                    bestPoint.set( worldNormalsB[i] );
                    bestSeparation = (int)separation;
                    flipped = false;
                }
            }
            else {
                if ( separation < 320 ) {
                    // Bias towards b's manifold
                    long crossProduct1 = Math.abs(( worldNormalsB[i].x * (long)axisTmp.y - worldNormalsB[i].y * (long)axisTmp.x ) >> 12);
                    if ( crossProduct1 < epsilon )
                        continue;

                    epsilon = crossProduct1;
                    bestPoint.set( worldNormalsB[i] );
                    bestSeparation = (int)separation;
                    flipped = false;
                }
            }
        }

        // separation exists, set contact normal
        scratchB.set(a.worldVertex(shapeA.centroid));

        Vec2 pos = b.worldVertex(shapeB.centroid);
        scratchC.set(pos);

        // vertex of b - vertex of a
        scratchA.setDifference(scratchC, scratchB);

        // The axis is made to point from b towards a, using each body's reference vertex; a
        // positive projection of (b - a) means it pointed the wrong way.
        long sign = (scratchA.x * (long)bestPoint.x + scratchA.y * (long)bestPoint.y) >> 12;
        if (sign > 0)
            bestPoint.multiply(-1);

        int countA = clipSegment(worldVertsA, startWallA, endWallA, bestPoint, supportPoints, supportIndices);
        // Find the support points of b along the reversed axis
        bestPoint.multiply(-1);
        int countB = clipSegment(worldVertsB, startWallB, endWallB, bestPoint, supportPointsB, supportIndicesB);

        contactPoint.x = bestPoint.x;
        contactPoint.y = bestPoint.y;
        // bestPoint is reversed at this point, so the normal is flipped back before it is stored
        // in the contact.
        contactPoint.multiply(-1);

        contact = obtainContact(contact, contactPoint, a, fromWall, b, toWall);
        // Special-case: If both bodies each clipped to one point, that point is the contact (no need to search for more contacts)
        if (countA == 1 && countB == 1) {
            contact.addPoint(supportPoints[0], bestSeparation, true);
            return contact;
        }
        // two-points of contact
        return applyTwoPointContact(contact, bestPoint, countA, countB, worldVertsA, startWallA, endWallA, worldVertsB, startWallB, endWallB);
    }


    // Used when a circle collides against an edge stored in a manifold
    private static Contact collideCircleEdge(Body a, int fromWall, Body b, int toWall, Vec2 va, Vec2 vb, short type, Contact contact) {

        edgePair[0]=  va;
        edgePair[1] = vb;
        edgeNormal.set(vb);
        edgeNormal.sub(va);
        edgeNormal.normalize();
        edgeNormal.perp();
        normalsA = unitEdges;
        normalsB = a.normals;

        Shape shapeA;
        int startWallA;//  vertex index

        // If we have to deal with compound bodies, we need
        // to set the shapes and indices accordingly.
        if(a.shape instanceof CompoundShape) {
            shapeA = ((CompoundShape) a.shape).children[fromWall];
            // Vertex indexing
            startWallA = ((CompoundShape) a.shape).childStart[fromWall];
        }
        else {
            shapeA = a.shape;
            // Vertex indexing
            startWallA = 0;
        }

        // Orient the edge normal depending on the edge type
        if ( type == 0 && !a.position.isOnSide( va, vb ) || type == 1)
            edgeNormal.multiply(-1);

        // Find axis of least penetration
        bestSeparation = Integer.MIN_VALUE;

        long minPen = minSeparationCircle( edgePair, 0, 1, a.position, shapeA.radiusScaled, startWallA, edgeNormal);
        // if we found a separating axis, we return immediately
        if ( minPen == NO_SAT_COLLISION )
            return null;
        else {
            bestPoint.set( edgeNormal );
            bestSeparation = (int)minPen;
        }

        // Starting the vertex search from the squared length of the unit normal plus skin bounds
        // which end points count as near.
        int minDist = edgeNormal.lengthSquared() + shapeA.maxExtent;

        boolean collision = false;

        // Also test the axes from the nearby edge end points to the centre of a
        for ( int i = 0; i < edgePair.length; i++) {

            edgeTmp.setDifference(edgePair[i], a.position);

            int distance = edgeTmp.length();

            if (distance < minDist) {
                minDist = distance;
                fallbackPoint.set(edgeTmp);
                collision = true;
            }
        }

        if (collision) {
            fallbackPoint.normalize();
            // The vertex axis uses both end points, while the face test above used only the first.
            long separation2 = minSeparationCircle(edgePair, 0, 2, a.position, shapeA.radiusScaled, startWallA, fallbackPoint);
            if (separation2 == NO_SAT_COLLISION)
                return null;
            else if (separation2 < bestSeparation + 256 || bestSeparation == Integer.MIN_VALUE) {
                bestPoint.set(fallbackPoint);
                bestSeparation = (int) separation2;
            }
        }

        contactPoint.x = bestPoint.x;
        contactPoint.y = bestPoint.y;
        // the edge's body is the reference body here
        contact = obtainContact(contact, contactPoint, b, toWall, a, fromWall);
        int count = clipSegment(edgePair, 0, 2, bestPoint, supportPoints, supportIndices);

        return applySingleContact(contact, a, shapeA, bestPoint, count);
    }

    // Used when a polygon collides against an edge stored in a manifold
    private static Contact collidePolygonEdge(Body a, int fromWall, Body b, int toWall, Vec2 va, Vec2 vb, short edgeCollision, Contact contact) {

        Vec2[] worldVertsA = a.worldVertices();

        edgePair[0] =  va;
        edgePair[1] = vb;
        Vec2 worldNormalsA[] = a.worldNormals();

        edgeNormal.set(vb);
        edgeNormal.sub(va);
        edgeNormal.normalize();
        edgeNormal.perp();
        normalsA = a.normals;
        normalsB = unitEdges;

        Shape shapeA;
        int startWallA, endWallA;//  vertex indices
        int startWallAa, endWallAa; // normal indices

        // If we have to deal with compound bodies, we need
        // to set the shapes and indices accordingly.
        if(a.shape instanceof CompoundShape) {
            shapeA = ((CompoundShape) a.shape).children[fromWall];
            // Vertex indexing
            startWallA = ((CompoundShape) a.shape).childStart[fromWall];
            endWallA = ((CompoundShape) a.shape).childStart[fromWall+1];
            // Normal indexing
            startWallAa = ((CompoundShape) a.shape).childIndexStart[fromWall];
            endWallAa = ((CompoundShape) a.shape).childIndexStart[fromWall+1];
        }
        else {
            shapeA = a.shape;
            // Vertex indexing
            startWallA = 0;
            endWallA =  shapeA.vertices.length;
            // Normal indexing
            startWallAa = 0;
            endWallAa =  worldNormalsA.length;
        }

        // Orient the edge normal depending on the edge type
        if ( edgeCollision == 0 && !a.position.isOnSide( va, vb ) || edgeCollision == 2)
            edgeNormal.multiply(-1);

        // Find axis of least penetration
        bestSeparation = Integer.MIN_VALUE;

        for ( int i = startWallAa; i < endWallAa; i++ ) {
            long separation = minSeparation(worldVertsA, startWallA, endWallA, edgePair, 0, 2, worldNormalsA[i]);

            // if we found a separating axis, we return immediately
            if ( separation == NO_SAT_COLLISION )
                return null;

            if ( separation < bestSeparation || bestSeparation == Integer.MIN_VALUE) {
                bestPoint.set(worldNormalsA[i]);
                bestSeparation = (int)separation;
            }
        }

        // The edge's own normal is tested last and only wins when strictly shallower than every
        // face of a.
        long exMinPen = minSeparation(worldVertsA, startWallA, endWallA, edgePair, 0, 1, edgeNormal);
        if ( exMinPen == NO_SAT_COLLISION )
            return null;
        else if ( exMinPen < bestSeparation ) {
            bestPoint.set( edgeNormal );
            bestSeparation = (int)exMinPen;
        }

        // Orient the chosen axis depending on the edge type
        switch( edgeCollision ) {
            case 0:
                // Point on the edge derived from both end points
                scratchB.set(va);
                scratchB.x += vb.x;
                scratchB.y += vb.y;
                scratchB.scaleBy(2);

                // point of body a
                Vec2 pos = a.worldVertex(shapeA.centroid);
                scratchC.set(pos);

                // edge point - vertex of a
                scratchA.setDifference(scratchB, scratchC);

                long sign = (scratchA.x * (long)bestPoint.x + scratchA.y * (long)bestPoint.y) >> 12;
                if (sign > 0)
                    bestPoint.multiply(-1);
                break;
            case 1:
            case 2:
                // Point along the edge normal
                sign = (bestPoint.x * (long)edgeNormal.x + bestPoint.y * (long)edgeNormal.y) >> 12;
                if (sign <= 0)
                    bestPoint.multiply(-1);
                break;
        }

        int count = clipSegment(worldVertsA, startWallA, endWallA, bestPoint, supportPoints, supportIndices);

        // Find the support points of the edge
        bestPoint.multiply(-1);
        int count1 = clipSegment(edgePair, 0, 2, bestPoint, supportPointsB, supportIndicesB);

        contactPoint.x = bestPoint.x;
        contactPoint.y = bestPoint.y;
        contactPoint.multiply(-1);

        contact = obtainContact(contact, contactPoint, a, fromWall, b, toWall);
        // Special-case: If both bodies each clipped to one point, that point is the contact (no need to search for more contacts)
        if (count == 1 && count1 == 1) {
            contact.addPoint(supportPoints[0], bestSeparation, true);
            return contact;
        }
        // two-points of contact
        return applyTwoPointContact(contact, bestPoint, count, count1, worldVertsA, startWallA, endWallA, edgePair, 0, 2);
    }

    /**
     * Adds the contact points when at least one side has two support points.
     * <p>
     * With two support points on each side, the points are ordered along the
     * axis' perpendicular and the outer ends of the overlapping span are used,
     * each with a separation measured against the other body.
     */
    private static Contact applyTwoPointContact(Contact c, Vec2 axis, int count1, int count2, Vec2[] worldVertsA, int startWall1, int endWall1, Vec2[] worldVertsB2, int startWall2, int endWall2) {

        // One support point against two keeps the single vertex at the current best depth; true
        // marks it as belonging to a.
        if (count1 == 1 && count2 == 2) {
            c.addPoint(supportPoints[0], bestSeparation, true);
            return c;
        }
        else if (count1 == 2 && count2 == 1) {
            c.addPoint(supportPointsB[0], bestSeparation, false);
            return c;
        }
        else if (count1 == 2 && count2 == 2) {
            int indexA = 0;
            int indexB = 0;
            long leftA, rightA;
            // Positions across the axis use the 2D cross product with the axis, so support points
            // are ordered along the contact face.
            rightA = leftA = (supportPoints[0].x * (long)axis.y - supportPoints[0].y *(long)axis.x) >> 12;
            long otherA = (supportPoints[1].x * (long)axis.y - supportPoints[1].y * (long)axis.x) >> 12;

            // leftA becomes the smaller and rightA the larger position
            if(leftA > otherA) {
                leftA = otherA;
                indexA = 1;
            }
            else if(leftA < otherA)
                rightA = otherA;

            long leftB, rightB;
            rightB = leftB = (supportPointsB[0].x * (long)axis.y - supportPointsB[0].y * (long)axis.x) >>12;
            long otherB = (supportPointsB[1].x * (long)axis.y - supportPointsB[1].y * (long)axis.x) >>12;

            if (leftB > otherB) {
                leftB = otherB;
                indexB = 1;
            } else if (rightB < otherB)
                rightB = otherB;

            // now we have a span with two endpoints on each side;
            // the inner end points of the overlap become the contact points
            if (rightA < rightB) {
                int index = pickBestSupport(supportPoints[1-indexA], true, worldVertsB2, startWall2, endWall2);
                c.addPoint(supportPoints[1 - indexA], (index - supportIndices[1-indexA]), true);
            }
            else {
                int index = pickBestSupport(supportPointsB[1-indexB], false, worldVertsA, startWall1, endWall1);
                c.addPoint(supportPointsB[1 - indexB], (index - supportIndicesB[1-indexB]), false);
            }

            if (leftA < leftB) {
                int index = pickBestSupport(supportPointsB[indexB], false, worldVertsA, startWall1, endWall1);
                c.setPoint(supportPointsB[indexB], (index - supportIndicesB[indexB]), false);
            }
            else {
                int index = pickBestSupport(supportPoints[indexA], true, worldVertsB2, startWall2, endWall2);
                c.setPoint(supportPoints[indexA], (index - supportIndices[indexA]), true);
            }

            return c;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the separation of a support point. For points on the side given
     * by flipped, it is the signed distance along the axis to the nearest edge
     * of the other body; otherwise bestSeparation.
     */
    private static final int pickBestSupport(Vec2 a, boolean flipNormal, Vec2[] worldVertsB, int startFace, int endFace) {

        // Only points on the side matching flipped are measured against the other body's edges;
        // the rest just take bestSeparation.
        if (flipped == flipNormal)
        {
            // Long segment from the point along the axis
            Vec2 pa = scratchB;
            pa.set(a);
            Vec2 bp = flipNormal ? contactPoint : bestPoint;

            // The ray is stretched to bestSeparation * 1000 along the axis so it reaches across
            // the other body; with a separation of 0 it collapses to a point and no edge is hit.
            pa.addScaled(bp, bestSeparation * 1000);

            Vec2 isectA = scratchC;
            Vec2 isectB = scratchD;

            // Test all edges of b
            int startVB = startFace;
            int endVB = endFace;
            // pb starts at the last vertex so the first edge tested closes the polygon from the
            // last vertex back to the first.
            int pb = endVB - 1;
            int bestDistance = -1;
            int result = 0;
            for (int vb = startVB; vb < endVB; pb = vb++) {

                if (Vec2.intersect(worldVertsB[vb], worldVertsB[pb], a, pa, isectA)) {
                    isectB.set(a);
                    isectB.sub(isectA);
                    int distance = isectB.length();
                    if (bestDistance == -1 || bestDistance > distance) {
                        bestDistance = distance;
                        result = distance;

                        // The distance is negated when the hit lies behind the point along the
                        // axis.
                        long sign = (bp.x * (long)isectB.x + bp.y * (long)isectB.y) >> 12;
                        if (sign > 0)
                            result = -result;
                    }
                }
            }

            // No edge hit returns 0 rather than bestSeparation.
            if (bestDistance == -1)
                return 0;

            return result;
        }

        return bestSeparation;
    }

    /**
     * Converts a polygon-circle SAT result into a contact.
     * <p>
     * With one support point on the polygon, that point is added.
     * With two, the point on the circle's surface along the axis is added instead.
     */
    private static Contact applySingleContact(Contact c, Body b, Shape f, Vec2 axis, int count) {

        // A single polygon vertex closest along the axis is the contact itself.
        if (count == 1) {
            c.addPoint(supportPoints[0], bestSeparation, true);
            return c;
        }
        else if (count == 2) {
            // reverse the axis so it points from b
            axis.multiply(-1);
            scratchB.set(b.position);
            // With two support points a face touches the circle, so the contact is moved to the
            // circle surface: centre minus radius along the axis.
            scratchB.addScaled(axis, -f.radiusScaled);
            c.addPoint(scratchB, bestSeparation, false);

            return c;
        }
        else {
            return null;
        }
    }

    private static long minSeparation(Vec2[] worldVertsA, int startFace1, int endFace1, Vec2[] worldVertsB, int startFace2, int endFace2, Vec2 n) {

        long result = NO_SAT_COLLISION;

        // Normal components at the extreme vertices
        long negMax1, negMax2, negMin1, negMin2;

        // Projected extremes of both bodies
        long max1, max2, min1, min2;

        // Projected min/max of body 1
        max1 = min1 = (worldVertsA[startFace1].x * (long)n.x + worldVertsA[startFace1].y * (long)n.y) >> 12;

    /*
     Project body 1 onto normal, store the positive and negative
     penetration interval
    */
        negMax1 = negMin1 = 0;
        // Test against all vertices in face
        for (int i = startFace1; i < endFace1; i++)  {
            // Projections are fixed point: coordinates times a normal scaled by 4096, shifted
            // right by 12, so a unit normal (4096, 0) maps a vertex at x = 1000 to 1000.
            long projectedPosition = (worldVertsA[i].x * (long)n.x + worldVertsA[i].y * (long)n.y) >> 12;
            // normalsA is indexed with the same i as the vertices, so it must hold one entry per
            // vertex at matching offsets; callers set normalsA and normalsB as statics before
            // calling.
            long sign = (normalsA[i].x * (long)n.x + normalsA[i].y * (long)n.y) >> 12;
            // Ties go to the later vertex because of <=, and the else branch means a vertex that
            // lowers min1 is never checked as a new max in the same step.
            if (projectedPosition <= min1) {
                min1 = projectedPosition;
                if (sign < 0)
                    negMin1 = sign;
            }
            else if (projectedPosition >= max1) {
                max1 = projectedPosition;
                if (sign > 0)
                    negMax1 = sign;
            }
        }

        // Projected min/max of body 2
        max2 = min2 = (worldVertsB[startFace2].x * (long)n.x + worldVertsB[startFace2].y * (long)n.y) >> 12;

        negMax2 = negMin2 = 0;
        // Test against all vertices
        for (int i = startFace2; i < endFace2; i++) {
            long projectedPosition = (worldVertsB[i].x * (long)n.x + worldVertsB[i].y * (long)n.y) >> 12;
            long sign = (normalsB[i].x * (long)n.x + normalsB[i].y * (long)n.y) >> 12;
            if (projectedPosition <= min2) {
                min2 = projectedPosition;
                if (sign < 0)
                    negMin2 = sign;
            }
            else if (projectedPosition >= max2) {
                max2 = projectedPosition;
                if (sign > 0)
                    negMax2 = sign;
            }
        }

        // Tolerances come from the extreme vertices' normal components: an axis still counts as
        // overlapping while sep1 stays within how far the facing normals lean along n, so shallow
        // gaps up to that amount are treated as touching.
        long eps1 = -Math.min(negMin1, -negMax2);
        long eps2 = -Math.min(negMin2, -negMax1);
        long sep1 = min1 - max2;
        long sep2 = min2 - max1;

        // Both intervals must overlap; the result is the positive penetration depth of the smaller
        // overlap, and NO_SAT_COLLISION (Integer.MIN_VALUE widened to long) stays as the marker
        // when either side separates.
        if ((sep1 <= eps1) && (sep2 <= eps2)) {
            // The intervals overlap; return the smaller penetration
            result = (sep1 > sep2) ? -sep1 : -sep2;
        }

        return result;
    }

    /**
     * Like minSeparation, but the second body is a circle given by its centre
     * and radius; normalIndex selects its entry in normalsB.
     */
    private static long minSeparationCircle(Vec2[] worldVertsA, int startFace1, int endFace1, Vec2 centre, int radius, int normalIndex, Vec2 n) {

        long result = NO_SAT_COLLISION;

        // Normal components at the extreme vertices
        long negMax1, negMax2, negMin1, negMin2;

        // Projected extremes of both bodies
        long max1, max2, min1, min2;

        // Projected min/max of body 1
        max1 = min1 = (worldVertsA[startFace1].x * (long)n.x + worldVertsA[startFace1].y * (long)n.y) >> 12;

    /*
     Project body 1 onto normal, store the positive and negative
     penetration interval
    */
        negMax1 = negMin1 = 0;
        // Test against all vertices in face
        for (int i = startFace1; i < endFace1; i++)  {
            long projectedPosition = (worldVertsA[i].x * (long)n.x + worldVertsA[i].y * (long)n.y) >> 12;
            long sign = (normalsA[i].x * (long)n.x + normalsA[i].y * (long)n.y) >> 12;
            if (projectedPosition <= min1) {
                min1 = projectedPosition;
                if (sign < 0)
                    negMin1 = sign;
            }
            else if (projectedPosition >= max1) {
                max1 = projectedPosition;
                if (sign > 0)
                    negMax1 = sign;
            }
        }

        // Projected interval of the circle
        long centreProjection = (centre.x * (long)n.x + centre.y * (long)n.y) >> 12;
        // The circle projects to an interval of width 2 * radius centred on its centre's
        // projection, e.g. centre at 500 with radius 100 gives 400 to 600.
        min2 = centreProjection - radius;
        max2 = centreProjection + radius;

        negMax2 = negMin2 = 0;
        // Only the single normal at normalIndex contributes to the circle's tolerance, placed on
        // the min or max side by its sign along n.
        long sign = (normalsB[normalIndex].x * (long)n.x + normalsB[normalIndex].y * (long)n.y) >> 12;
        if (sign < 0)
            negMin2 = sign;
        else
            negMax2 = sign;

        long eps1 = -Math.min( negMin1, -negMax2 );
        long eps2 = -Math.min( negMin2, -negMax1 );
        long sep1 = min1 - max2;
        long sep2 = min2 - max1;

        if ( ( sep1 <= eps1 ) && ( sep2 <= eps2 ) ) {
            // Test if we have intersection
            result = ( sep1 > sep2 ) ? -sep1 : -sep2;
        }

        return result;
    }

    /**
     * Finds the vertices with the smallest projections onto 'normal'.
     * The first is always stored in supportPoints; the second is stored as
     * well when its projection is close enough to the first.
     * Returns the number of points stored.
     */
    private static int clipSegment(Vec2[] worldVertsB, int startFace, int endFace, Vec2 normal, Vec2[] supportPoints, int[] supportIndices) {

        // Start with no output points
        int numOut = 0;

        // Projections of the first two vertices
        long distance0, distance1;
        // Reads startFace and startFace + 1 unconditionally, so the range must hold at least two
        // vertices.
        distance0 = (worldVertsB[startFace].x * (long)normal.x + worldVertsB[startFace].y * (long)normal.y) >> 12;
        distance1 = (worldVertsB[startFace + 1].x * (long)normal.x + worldVertsB[startFace + 1].y * (long)normal.y) >> 12;

        // Keep the two vertices with the smallest projections
        int indexA = startFace;
        int indexB = startFace + 1;

        if ( distance1 < distance0 ) {
            long f = distance0;
            distance0 = distance1;
            distance1 = f;

            indexA = startFace + 1;
            indexB = startFace;
        }

        // Keeps the two smallest projections in order: a new minimum pushes the old one into
        // second place.
        for ( int i = startFace + 2; i < endFace; i++ ) {
            long distance = (worldVertsB[i].x * (long)normal.x + worldVertsB[i].y * (long)normal.y) >> 12;
            if ( distance < distance0 ) {
                distance1 = distance0;
                indexB = indexA;
                distance0 = distance;
                indexA = i;
            }
            else if ( distance < distance1 ) {
                distance1 = distance;
                indexB = i;
            }
        }

        supportIndices[numOut] = 0;
        supportPoints[numOut] = worldVertsB[indexA];

        numOut++;

        // the second vertex counts if it is within the tolerance
        if ( distance1 < (int) distance0 + Math.max( 16384, bestSeparation ) ) {
            // The gap in projection between the two kept vertices is stored for the second point;
            // the first always gets zero, and pickBestSupport results are taken relative to these
            // values.
            supportIndices[numOut] = (int)( distance1 - distance0 );
            supportPoints[numOut] = worldVertsB[indexB];
            numOut++;
        }

        return numOut;
    }

    private static Contact obtainContact(Contact c, Vec2 normal, Body a, int elemA, Body b, int elemB) {

        // Pooled contacts are taken from the top of BodyList.contactPool and the slot is nulled so the
        // pool holds no second reference; a new Contact is made only when the pool is empty.
        if (c == null) {
            if (BodyList.poolCount > 0) {
                c = BodyList.contactPool[--BodyList.poolCount];
                BodyList.contactPool[BodyList.poolCount] = null;

                c.clear();
                c.init(normal, a, elemA, b, elemB);
            } else {
                c = new Contact(normal, a, elemA, b, elemB);
            }
        }
        else {
            // An existing contact is reset rather than cleared before re-initialising, keeping it
            // as the same object the caller already holds.
            c.reset();
            c.init(normal, a, elemA, b, elemB);
        }

        return c;
    }
}

package unnamed;

import java.util.Vector;

/*
 *  Shape (Polygon)
 * 
 */
public class Shape {
    // Default empty constructor

    protected Shape() {
    }

    // Shape class constructor accepting the vertices of a rigid non-concave polygon

    public Shape(Vec2[] vertices) {
        // With more than 12 vertices the constructor returns at once, leaving vertices null and no
        // bounds or mass computed.
        if (vertices.length > 12) {
            return;
        }
        this.vertices = vertices;
        this.computeBounds();
        // This must follow computeBounds, because setScale checks the area that computeMass has
        // just set.
        this.setScale(4096);
    }

    // Compute bounding sphere and AABB
    protected final void computeBounds() {
        // Edges must exist before the extent loop below reads edgeIndices.
        this.buildEdges();

        // Calculate the bounding sphere (radius for now)
        radius = 0;
        Vec2 sq;
        // NOTE: could use the same algo as for AABB and find approximate bounding sphere
        // any better than the biggest distance to any vertex?
        for (int i = 0; i < vertices.length; i++) {
            sq = vertices[i];
            if (sq.lengthSquared() > radius * radius) {
                // Keeps the largest vertex distance, truncated to whole units.
                radius = sq.length() >> 12;
            }
        }

        // Radius has been next rounded down to allow inclusion of a vertex exactly on the edge,
        // so is not a 100% precise boundary, but will have to do.
        radiusScaled = (radius << 12);

        // Recompute area, center of gravity and rotational inertia
        computeMass();

        // Determine maximum dimension in direction parallel with
        // each face as well as minimal dimension
        maxExtent = minExtent = radiusScaled << 1;
        for (int i = 0; i < edgeIndices.length; i += 2) {
            // A value of -1 marks the end of the unique edges written by buildEdges.
            if (edgeIndices[i] < 0) {
                break; // end of edge array
            }

            Vec2 dir = new Vec2(vertices[edgeIndices[i]]);

            dir.sub(vertices[edgeIndices[i + 1]]);
            dir.normalize();

            // Project all vertices onto normal and compute extents
            // v * dir.normalize()
            long max = ((vertices[0].x * (long) dir.y) - (vertices[0].y * (long) dir.x)) >> 12;

            long min = max;
            for (int j = 1; j < vertices.length; j++) {
                long d = ((vertices[j].x * (long) dir.y) - (vertices[j].y * (long) dir.x)) >> 12;
                if (d < min) {
                    min = d;
                } else if (d > max) {
                    max = d;
                }
            }
            if (maxExtent < max - min) {
                maxExtent = (int) (max - min);
            }
            if (minExtent > max - min) {
                minExtent = (int) (max - min);
            }
        }
    }
    // Approximate bounding sphere members
    private int radius; // Integer radius of bounding sphere
    int radiusScaled;
    // Minimal bounding box extent (parallel to a face)
    private int minExtent;
    /**
     * Maximum bounding box extent (parallel to a face)
     */
    int maxExtent = 0;

    public final int getRadiusSquared() {
        return radius * radius;
    }

    // Build edge collections
    void buildEdges() {
        // A single vertex is a disk, which has no edges.
        if (vertices.length == 1) {
            edgeIndices = new int[0];
            edgeCount = 0;
            return;
        }
        // Two indices per edge, with at most one edge per vertex.
        edgeIndices = new int[vertices.length << 1];

        Vector uniqueEdges = new Vector();
        // NOTE: edges needn't be stored in clockwise or anti-clockwise order
        // as long as they are parallel and unique
        for (int i = 0, j = vertices.length - 1; i < vertices.length; j = i++) {
            Vec2 dir = new Vec2(vertices[i]);
            dir.sub(vertices[j]);
            dir.normalize();

            // Check the current edge direction against all other edges
            boolean uniqueEdge = true;
            for (int k = 0; k < uniqueEdges.size(); k++) {
                Vec2 d = (Vec2) uniqueEdges.elementAt(k);
                long innerProd = Math.abs((dir.x * (long) d.x + dir.y * (long) d.y) >> 12);
                // An |cos| above 4088/4096 (about 0.998) counts near-parallel edges in either
                // direction as one. Opposite rectangle sides therefore share an entry.
                if (innerProd > 4088) {
                    uniqueEdge = false;
                    break;
                }
            }
            if (uniqueEdge) {
                // Add start and end vertices of unique edge
                edgeIndices[uniqueEdges.size() << 1] = i;
                edgeIndices[(uniqueEdges.size() << 1) + 1] = j;
                // Add normalized edge direction to collection
                uniqueEdges.addElement(dir);
            }
        }
        // Store the edge count
        edgeCount = uniqueEdges.size() << 1;

        // Pad the array with negative values
        for (int i = uniqueEdges.size() << 1; i < edgeIndices.length; i++) {
            edgeIndices[i] = -1;
        }
    }

    // Scale shape relative to model scale
    public final void setScale(int kUnit) {
        // With zero area, unitScale is left unchanged.
        if (area == 0) {
            // Shapes without area get no inverse mass or inverse inertia
            inertia = 16777217L;
            invMass = 0;
            invInertia = 0;
            return;
        }
        unitScale = kUnit;
        // This is 2^36 / unitScale: 4096 gives 2^24, the default invMass. kUnit must be nonzero.
        invMass = 68719476736L / unitScale;
        computeMass();
    }

    public final int getHitIndex() {
        return hitIndex;
    }

    void computeMass() {
        area = 0;
        inertia = 0;

        if (vertices.length == 1) {
            // Disk area: PI as 8.24 fixed point times the squared radius
            area = 52707178L * (int) ((long) radiusScaled * radiusScaled >> 24) >> 12;

            // Rotational inertia of a solid disk
            inertia = (int) ((long) (unitScale / 2) * radiusScaled * radiusScaled >> 24);
        } else if (vertices.length > 2) {
            // Compute area and first moment of inertia (centroid)
            for (int i = 0; i < vertices.length; i++) {
                Vec2 A = vertices[i];
                Vec2 B = vertices[(i + 1 >= vertices.length) ? 0 : i + 1];

                // The shoelace term's sign follows the winding, so area is positive for one
                // winding only. Only then does the centroid block below run.
                long det = ((B.x * (long) A.y) - (B.y * (long) A.x)) >> 12;

                area += det / 2;

                long myInertia = (int) (((A.x * (long) A.x)
                        + (A.x * (long) B.x)
                        + (B.x * (long) B.x)) / 12 >> 12);

                myInertia += (int) (((A.y * (long) A.y) + (A.y * (long) B.y) + (B.y * (long) B.y)) / 12 >> 12);
                inertia += (det * myInertia) >> 12;
            }

            // Normalize the inertia by the area and apply the model scale
            inertia = ((inertia << 12) / area) * unitScale >> 12;
        }

        if (area > 0) {
            // Compute the centre of mass for translational inertia
            long ma = 0;
            long mb = 0;

            for (int i = 0, j = vertices.length - 1; i < vertices.length; j = i++) {
                long det = ((vertices[i].x * (long) vertices[j].y) - (vertices[i].y * (long) vertices[j].x)) >> 12;
                // det * (b.x + a.x)
                ma += (det * (vertices[i].x + vertices[j].x)) >> 12;
                mb += (det * (vertices[i].y + vertices[j].y)) >> 12;
            }
            ma = ((ma << 12) / (6 * area));
            mb = ((mb << 12) / (6 * area));
            centroid.set((int) ma, (int) mb);
        } else {
            centroid.set(0, 0);
        }

        // Add the inertia term for the centroid offset
        inertia += ((long) unitScale * centroid.magnitude()) >> 12;

        if (inertia == 0) {
            // This avoids division by zero for shapes with no inertia.
            invInertia = Integer.MAX_VALUE;
        } else {
            invInertia = 68719476736L / inertia;
        }
    }
    // Class members
    protected Vec2 vertices[];
    int edgeIndices[];
    int edgeCount = 0;
    /**
     * Area of the shape
     */
    long area = 0;
    /**
     * Mass of this shape
     */
    protected int mass = 0;
    /**
     * Damping factor used in simulation
     */
    protected int damping = 1024;
    // Model scale
    int unitScale = 4096;
    /**
     * Inverse mass
     */
    long invMass = 16777216L;
    /**
     * Rotational inertia
     */
    long inertia = 4096L;
    /**
     * Inverse rotational inertia
     */
    long invInertia = 16777216L;
    // Hit index, -1 by default
    int hitIndex = -1;
    /**
     * Centroid of the shape
     */
    protected Vec2 centroid = new Vec2();

    /**
     * Load a saved shape definition from a BinaryReader
     * @param file Reader to load the shape from
     * @param effect Associated effect
     * @return the loaded shape
     */
    public static Shape load(BinaryReader file, Effect effect) {
        int version = file.getVersion();

        // Files of version 0x0200 and older carry one extra byte before the vertex count.
        if (version <= 0x0200) // padding byte, never used
        {
            file.readByte();
        }

        // The count is one byte. Over 12 makes the constructor return early, and -1 at end of
        // stream throws.
        Vec2[] vertices = new Vec2[file.readByte()];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = file.readVector();
        }

        Shape s = new Shape(vertices);
        s.mass = file.readScalar();
        s.damping = file.readScalar();

        // Older files keep the constructor's scale of 4096.
        if (version >= 0x0500) {
            s.setScale(file.readScalar());
        }

        if (file.getVersion() > 0x0600) {// Skip associated effect ID if the version supports it
            file.readUtf();
        }

        return s;
    }

    // Recompute the vertex vector and transform the Shape according to its
    // attached body's position and orientation.
    // Set the vertices of this shape to the global rotation and translation of
    // its containing body.
    protected final void transformVertices(Vec2 pos, RotationTable rot, Vec2[] result) {
        // A result array that is too short is left untouched.
        if (result.length < vertices.length) {
            return;
        }
        for (int i = 0; i < vertices.length; i++) {
            rot.rotate(vertices[i], result[i]);

            // add global position of body
            result[i].x += pos.x;
            result[i].y += pos.y;
        }
    }
}

package unnamed;

import java.util.Vector;

/** Represents a collision shape for a Body created by combining one or more basic shapes. */
public final class CompoundShape extends Shape {

    protected Shape[] children;
    protected int[] childStart; // first vertex of each child
    protected int[] childIndexStart; // first edge of each child

    private CompoundShape(Vector shapes) {
        children = new Shape[shapes.size()];
        // Both start arrays have one extra entry holding the total, so child i spans start[i] up
        // to start[i + 1].
        childStart = new int[shapes.size() + 1];
        childIndexStart = new int[shapes.size() + 1];
        int vertexCount = 0;
        int totalUnitScale = 0;
        for (int i = 0; i < shapes.size(); i++) {
            children[i] = ((Shape)(shapes.elementAt(i)));
            childStart[i] = vertexCount;
            vertexCount += children[i].vertices.length;
            totalUnitScale += children[i].unitScale;
        }
        childStart[shapes.size()] = vertexCount;
        super.vertices = new Vec2[vertexCount];
        int k = 0;
        for (int i = 0; i < shapes.size(); i++)
            for (int j = 0; j < children[i].vertices.length; j++)
                super.vertices[k++] = children[i].vertices[j];
        super.computeBounds();
        super.setScale(totalUnitScale);
    }

    /** Gets the number of child shapes. */
    public final int childCount() {
        return children.length;
    }

    /** Concatenates the edge index lists of the children, offset by each child's first vertex. */
    final void buildEdges() {
        int ec = 0;
        for (int i = 0; i < children.length; i++)
            ec += children[i].edgeCount;

        super.edgeCount = ec;
        super.edgeIndices = new int[ec];
        ec = 0;
        for (int i = 0; i < children.length; i++) {
            // Edge starts count in pairs of index entries. Example: children with 6 and 8 entries
            // give 0, 3 and 7.
            childIndexStart[i] = ec / 2;
            for (int j = 0; j < children[i].edgeCount; j++)
                super.edgeIndices[ec++] = childStart[i] + children[i].edgeIndices[j];
        }
        childIndexStart[children.length] = ec / 2;
    }

    /** Sums area and inertia of the children. */
    final void computeMass() {
        super.area = 0;
        super.inertia = 0;
        for (int i = 0; i < children.length; i++) {
            super.area += children[i].area;
            super.inertia += children[i].inertia;
        }
        // A zero inertia gets the largest int as its inverse instead of a division by zero.
        if (super.inertia == 0)
            super.invInertia = Integer.MAX_VALUE;
        else
            super.invInertia = 68719476736L / super.inertia;
    }

    /** Loads a CompoundShape from a stream. */
    public static CompoundShape read(BinaryReader r, Effect fx, Vector l) {
        int childCount = r.readByte();
        Vector vshapes = new Vector();
        for (int i = 0; i < childCount; i++)
            vshapes.addElement(l.elementAt(r.readByte()));
        CompoundShape cs = new CompoundShape(vshapes);
        // The trailing string is read only to advance the stream.
        r.readUtf();
        return cs;
    }
}

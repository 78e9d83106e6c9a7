/*
 * Builds a binary world file for tests, then has BodyList.load read it back. Each builder method
 * appends one record to its section's buffer and bumps that section's count, then returns this so
 * calls chain. load writes a header and then every section, each behind its count, in a fixed
 * order, so records may be added in any order before it. Lengths pass through fixed(). Buffers are
 * never cleared, so a second load rewrites everything added so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a world file in the layout that BodyList.load reads, next to the test classes, and
 * loads it. Lengths are in pixels, 1.0 is 4096.
 */
final class WorldWriter {

    /**
     * Each section keeps its own buffer so records of different kinds can be added interleaved and
     * still come out grouped.
     */
    private ByteArrayOutputStream[] sections = new ByteArrayOutputStream[9];
    private DataOutputStream[] out = new DataOutputStream[9];
    private int[] counts = new int[9];
    private static final int SHAPES = 0, COMPOUNDS = 1, BODIES = 2, SPRINGS = 3, EDGES = 4, EMITTERS = 5, SCRIPTS = 6, EVENTS = 7;
    private double gravity = 0.3;

    WorldWriter() {
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new ByteArrayOutputStream();
            out[i] = new DataOutputStream(sections[i]);
        }
    }

    /**
     * Scales by 4096 and rounds to the nearest int: 0.3 gives 1228.8, which becomes 1229, and -0.5
     * gives -2048.
     */
    private static int fixed(double v) {
        return (int) Math.round(v * 4096);
    }

    /**
     * Counts the record before any bytes are written, so each call must be followed by exactly one
     * complete record on the returned stream.
     */
    private DataOutputStream add(int section) {
        counts[section]++;
        return out[section];
    }

    private static void vector(DataOutputStream o, double x, double y) throws IOException {
        o.writeInt(fixed(x));
        o.writeInt(fixed(y));
    }

    WorldWriter gravity(double g) {
        gravity = g;
        return this;
    }

    /** A convex polygon, its points counter-clockwise on the screen. */
    WorldWriter shape(double... xy) throws IOException {
        DataOutputStream o = add(SHAPES);
        // The point count is xy.length / 2, written as one byte. The array must hold x, y pairs:
        // an odd length throws at the last pair after the count is already written.
        o.writeByte(xy.length / 2);
        for (int i = 0; i < xy.length; i += 2) {
            vector(o, xy[i], xy[i + 1]);
        }
        o.writeInt(4096);
        o.writeInt(1024);
        o.writeInt(4096);
        o.writeInt(0);
        return this;
    }

    WorldWriter box(double w, double h) throws IOException {
        // For w = 2, h = 1 the corners are (-1,-0.5), (-1,0.5), (1,0.5), (1,-0.5):
        // counter-clockwise with y pointing down the screen.
        return shape(-w / 2, -h / 2, -w / 2, h / 2, w / 2, h / 2, w / 2, -h / 2);
    }

    WorldWriter circle(double r) throws IOException {
        // A one-point shape whose single point is (r, 0).
        return shape(r, 0);
    }

    WorldWriter compound(int... children) throws IOException {
        DataOutputStream o = add(COMPOUNDS);
        o.writeByte(children.length);
        for (int i = 0; i < children.length; i++) {
            // Indices go out as single bytes, so only the low 8 bits of each are kept.
            o.writeByte(children[i]);
        }
        o.writeInt(0);
        return this;
    }

    WorldWriter body(int shape, double x, double y, boolean dynamic) throws IOException {
        DataOutputStream o = add(BODIES);
        o.writeByte(shape);
        vector(o, x, y);
        o.writeInt(0);
        o.writeByte(dynamic ? 1 : 0);
        o.writeByte(0);
        o.writeInt(0);
        return this;
    }

    WorldWriter spring(int a, int b, double rest, double stiffness) throws IOException {
        DataOutputStream o = add(SPRINGS);
        o.writeByte(a);
        // Both anchors are (0, 0) relative to bodies a and b.
        vector(o, 0, 0);
        o.writeByte(b);
        vector(o, 0, 0);
        o.writeInt(fixed(rest));
        o.writeInt(fixed(stiffness));
        o.writeInt(0);
        return this;
    }

    WorldWriter edge(double x1, double y1, double x2, double y2) throws IOException {
        DataOutputStream o = add(EDGES);
        vector(o, x1, y1);
        vector(o, x2, y2);
        o.writeByte(0);
        return this;
    }

    /** A world emitter along the segment, shooting at the angle (radians) with the speed. */
    WorldWriter emitter(double x1, double y1, double x2, double y2, double angle, double speed, int capacity) throws IOException {
        // 255 marks no parent body, and the rate is fixed at 2 particles an update.
        return emitter(255, x1, y1, x2, y2, angle, speed, 2, capacity);
    }

    /** An emitter on the body parent (255: none), its segment relative to the body's position, emitting rate particles an update. */
    WorldWriter emitter(int parent, double x1, double y1, double x2, double y2, double angle, double speed, double rate, int capacity) throws IOException {
        DataOutputStream o = add(EMITTERS);
        o.writeByte(parent);
        // The flag is 1 only when a parent body is given.
        o.writeByte(parent == 255 ? 0 : 1);
        vector(o, x1, y1);
        vector(o, x2, y2);
        // Angle, speed, rate and 100 are each followed by a zero int.
        int[] values = {fixed(angle), 0, fixed(speed), 0, fixed(rate), 0, fixed(100), 0};
        for (int i = 0; i < values.length; i++) {
            o.writeInt(values[i]);
        }
        o.writeInt(capacity);
        o.writeInt(2048);
        o.writeInt(4096);
        o.writeInt(0);
        o.writeInt(0);
        return this;
    }

    /** A script of {type, param1, param2, hold} commands for the body. */
    WorldWriter script(boolean loop, int body, double[]... commands) throws IOException {
        DataOutputStream o = add(SCRIPTS);
        o.writeByte(loop ? 1 : 0);
        o.writeByte(commands.length);
        for (int i = 0; i < commands.length; i++) {
            // Each command needs four entries: the type and hold are truncated to bytes, and the
            // two parameters go out in fixed point.
            o.writeByte((int) commands[i][0]);
            o.writeInt(fixed(commands[i][1]));
            o.writeInt(fixed(commands[i][2]));
            o.writeByte((int) commands[i][3]);
        }
        // The target body is written after the commands, not before them.
        o.writeByte(body);
        return this;
    }

    /** An event of type 5, which carries a body of the shape of its own. */
    WorldWriter event(int owner, int shape, int spring) throws IOException {
        DataOutputStream o = add(EVENTS);
        o.writeByte(5);
        o.writeByte(0);
        o.writeByte(owner);
        o.writeByte(shape);
        o.writeByte(spring);
        for (int i = 0; i < 4; i++) {
            o.writeInt(0);
        }
        // The carried body repeats the event's shape, at (1, 2), which becomes (4096, 8192), with
        // its dynamic flag set to 1.
        o.writeByte(shape);
        vector(o, 1, 2);
        o.writeInt(0);
        o.writeByte(1);
        o.writeByte(0);
        o.writeInt(0);
        o.writeInt(0);
        return this;
    }

    BodyList load(String name) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(file);
        o.writeInt(0x0800);
        vector(o, 0, gravity);
        o.writeInt(4096);
        o.writeInt(4096);
        o.writeByte(8);
        int[] order = {SHAPES, COMPOUNDS, BODIES, SPRINGS, EDGES, EMITTERS, SCRIPTS, EVENTS};
        for (int i = 0; i < order.length; i++) {
            int s = order[i];
            o.writeInt(counts[s]);
            o.write(sections[s].toByteArray());
            // load itself appends this block after the edge records, even when no edges were
            // added.
            if (s == EDGES) {
                o.writeByte(0);
                o.writeInt(4096);
                o.writeInt(1024);
                o.writeInt(4096);
                o.writeInt(0);
            }
        }
        // Resolves the classpath root directory, so the file lands where the resource path
        // "/WorldDesign/" finds it. An existing file of the same name is overwritten.
        File dir = new File(new File(WorldWriter.class.getResource("/").toURI()), "WorldDesign");
        dir.mkdirs();
        FileOutputStream f = new FileOutputStream(new File(dir, name + ".phy"));
        f.write(file.toByteArray());
        // Closing before reading makes sure every byte is on disk when the reader opens the file.
        f.close();
        return BodyList.load(new BinaryReader("/WorldDesign/" + name + ".phy"));
    }
}

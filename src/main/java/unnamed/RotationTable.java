/*
 * Stores the cosine and sine of one angle, both scaled by 4096, and rotates fixed point points by
 * them; the starting pair makes rotate the identity until setAngle runs.
 */
package unnamed;

/**
 * Rotation by an angle in fixed point radians (4096 is one radian).
 */
public final class RotationTable {

    private int cos = 4096;
    private int sin = 0;

    public final void setAngle(int angle) {
        double radians = angle / 4096.0;
        cos = (int) (Math.cos(radians) * 4096);
        sin = (int) (Math.sin(radians) * 4096);
    }

    public final void rotate(Vec2 in, Vec2 out) {
        rotate(in.x, in.y, out);
    }

    public final void rotate(int x, int y, Vec2 out) {
        // Long products keep cos * x from overflowing int, and >> 12 removes the 4096 scale that
        // cos and sin carry.
        out.x = (int) (((long) cos * x - (long) sin * y) >> 12);
        out.y = (int) (((long) sin * x + (long) cos * y) >> 12);
    }
}

package unnamed;

/**
 * 2D vector in fixed point, 12 fraction bits (4096 is 1.0).
 */
public final class Vec2 {

    public int x, y;

    public Vec2() {
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 v) {
        x = v.x;
        y = v.y;
    }

    public static Vec2 create(int x, int y) {
        return new Vec2(x, y);
    }

    /** Whole pixels. */
    public final int getX() {
        // The arithmetic shift floors, so a value of -1 gives pixel -1, not 0.
        return x >> 12;
    }

    public final int getY() {
        return y >> 12;
    }

    /** Fixed point length. */
    public final int length() {
        // Doubles keep the squares from overflowing; (3*4096, 4*4096) gives 5*4096.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    /** Squared length in whole units. */
    public final int lengthSquared() {
        // Shifting by 24 drops both factors' 12 fraction bits; (3*4096, 4*4096) gives 25.
        return (int) (((long) x * x + (long) y * y) >> 24);
    }

    /** Squared length in fixed point. */
    public final int magnitude() {
        return (int) (((long) x * x + (long) y * y) >> 12);
    }

    public final void normalize() {
        int len = length();
        if (len != 0) {
            // A zero vector is left unchanged instead of dividing by zero.
            divide(len);
        }
    }

    /** Turns the vector a quarter turn. */
    public final void perp() {
        int t = x;
        x = -y;
        y = t;
    }

    /** Fixed point product. */
    public final void scale(int s) {
        scale((long) s);
    }

    public final void scale(long s) {
        // s is long, so x * s is a long product that cannot overflow before the shift.
        x = (int) (x * s >> 12);
        y = (int) (y * s >> 12);
    }

    /** Integer product. */
    public final void multiply(int m) {
        x *= m;
        y *= m;
    }

    /** Integer quotient. */
    public final void scaleBy(int d) {
        x /= d;
        y /= d;
    }

    /** Fixed point quotient. */
    public final void divide(int d) {
        // Shifting the numerator up first keeps 12 fraction bits: 2048 divided by 4096 gives 2048,
        // a half.
        x = (int) (((long) x << 12) / d);
        y = (int) (((long) y << 12) / d);
    }

    /** Adds v times the fixed point factor s. */
    public final void addScaled(Vec2 v, int s) {
        x += (int) ((long) v.x * s >> 12);
        y += (int) ((long) v.y * s >> 12);
    }

    public final void set(Vec2 v) {
        x = v.x;
        y = v.y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Sets the vector to (x, y) times the fixed point factor s. */
    public final void setScaled(int x, int y, int s) {
        this.x = (int) ((long) x * s >> 12);
        this.y = (int) ((long) y * s >> 12);
    }

    public final void setDifference(Vec2 a, Vec2 b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    public final void sub(Vec2 v) {
        x -= v.x;
        y -= v.y;
    }

    /**
     * True when this point lies on the side of the line from a to b that the line's perp() turn
     * points away from.
     */
    public final boolean isOnSide(Vec2 a, Vec2 b) {
        // Differences multiplied together can exceed int, so the cross product is taken in long.
        return (long) (x - a.x) * (b.y - a.y) - (long) (y - a.y) * (b.x - a.x) > 0;
    }

    /** Intersection of the segments a1-a2 and b1-b2; the crossing point goes to out. */
    public static boolean intersect(Vec2 a1, Vec2 a2, Vec2 b1, Vec2 b2, Vec2 out) {
        long dax = a2.x - a1.x, day = a2.y - a1.y;
        long dbx = b2.x - b1.x, dby = b2.y - b1.y;
        long denom = dax * dby - day * dbx;
        // Parallel or collinear segments, zero-length ones included, report no crossing.
        if (denom == 0) {
            return false;
        }
        long ex = b1.x - a1.x, ey = b1.y - a1.y;
        // Parameters along each segment, 0 to 1 within it
        double t = (double) (ex * dby - ey * dbx) / denom;
        double u = (double) (ex * day - ey * dax) / denom;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return false;
        }
        // The point is placed along segment a, with t times the delta truncated toward zero.
        out.x = a1.x + (int) (dax * t);
        out.y = a1.y + (int) (day * t);
        return true;
    }
}

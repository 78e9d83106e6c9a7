package unnamed;

/**
 * Fixed point helpers, 12 fraction bits.
 */
final class FixedMath {

    /** A full turn, 2 pi, in fixed point radians. */
    static final int FULL_TURN = 25736;

    static int multiply(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /** Wraps an angle in fixed point radians into 0 up to a full turn. */
    static int wrapAngle(int angle) {
        // % keeps the sign of angle, so a negative remainder needs a turn added: -100 becomes
        // 25636.
        angle %= FULL_TURN;
        return angle < 0 ? angle + FULL_TURN : angle;
    }
}

/*
 * One step of a command script: type code, parameters and hold ticks, built by CommandScript.load
 * and copied by the clone constructor.
 */
package unnamed;

public final class AnimCommand {

    public int type;
    public int param1;
    public int param2;
    public int holdTicks;

    protected AnimCommand(int newtype, int p1, int p2, int hold) {
        type = newtype;
        // Types 1-3 keep both parameters, 4-6 only the first; any other type leaves both zero.
        switch (type) {
            case 1:
            case 2:
            case 3:
                param1 = p1;
                param2 = p2;
                break;
            case 4:
            case 5:
            case 6:
                param1 = p1;
                break;
        }
        holdTicks = hold;
    }

    // Clone
    AnimCommand(AnimCommand cmd) {
        type = cmd.type;
        param1 = cmd.param1;
        param2 = cmd.param2;
        holdTicks = cmd.holdTicks;
    }
}

/*
 * Holds an ordered list of animation commands read from a BinaryReader and steps bodies through
 * them. Per-body progress lives in BodyList arrays, so one script can serve many bodies, with
 * advance called once per tick for each body id. At the end a looping script restarts at zero and
 * a non-looping one clears the body's target.
 */
package unnamed;

import java.util.Vector;

public final class CommandScript {

    private Vector commands;
    private boolean loop = false;

    private CommandScript(boolean onLoop) {
        commands = new Vector();
        loop = onLoop;
    }

    // Clone
    public CommandScript(CommandScript script) {
        commands = new Vector();

        loop = script.loop;
        for (int i = 0; i < script.commands.size(); i++) {
            AnimCommand cmd = (AnimCommand) script.commands.elementAt(i);
            commands.addElement(new AnimCommand(cmd));
        }
    }

    // Execute command for specified body. If a command's time-out is reached, move to next
    protected final void advance(int id, BodyList bodies) {
        // A command with holdTicks of zero never moves the index, so it is reapplied on every
        // call. With holdTicks 2 the counter goes 1, 2, 3, and the move happens on the third call.
        if (bodies.commandIndex[id] < commands.size()) {
            // Progress hold counter if applicable
            AnimCommand c = (AnimCommand) commands.elementAt(bodies.commandIndex[id]);
            if (c.holdTicks > 0) {
                bodies.commandHold[id]++;
                if (bodies.commandHold[id] > c.holdTicks) {
                    bodies.commandIndex[id]++;
                    bodies.commandHold[id] = 0;
                }
            }
        } else if (loop) {
            bodies.commandIndex[id] = 0;
        } else {
            // Clearing the target ends the script for this body, and the return skips the command
            // step below.
            bodies.bodyTargets[id] = null;
            return;
        }

        // Apply current command to body
        if (bodies.commandIndex[id] < commands.size()) {
            AnimCommand c = (AnimCommand) commands.elementAt(bodies.commandIndex[id]);
            Body b = bodies.bodyTargets[id];

            // Execute command
            switch (c.type) {
                case 1: // Position
                    b.position.x = c.param1;
                    b.position.y = c.param2;
                    break;
                case 2: // Velocity
                    b.velocity.set(c.param1, c.param2);
                    break;
                case 3: // Scaled velocity
                    b.velocity.setScaled(c.param1, c.param2, bodies.getScale());
                    break;
                case 4: // Rotation by angle
                    b.rotate(c.param1);
                    break;
                case 5: // Set angle
                    b.angle = c.param1;
                    break;
                case 6: // Rotate body by scaled amount
                    // Scale is fixed point with 4096 as one, so a param1 of 1024 at scale 8192
                    // adds 2048.
                    b.angle += (int) ((long) c.param1 * bodies.getScale() >> 12);
                    break;
            }
        }
    }

    public static CommandScript load(BinaryReader file) {
        boolean loop = file.readByte() > 0;
        CommandScript script = new CommandScript(loop);
        int count = file.readByte();
        AnimCommand cmd;
        for (int i = 0; i < count; i++) {
            cmd = new AnimCommand(file.readByte(), file.readScalar(), file.readScalar(), file.readByte());
            script.commands.addElement(cmd);
        }
        return script;
    }
}

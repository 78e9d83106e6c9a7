/*
 * Timer task that calls the owning GameState's tick on each run.
 */
package unnamed;

import java.util.TimerTask;

final class TickTask extends TimerTask {

    private GameState owner;

    public TickTask(GameState state) {
        owner = state;
    }

    public final void run() {
        owner.tick();
    }
}

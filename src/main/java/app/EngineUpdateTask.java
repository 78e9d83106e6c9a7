/*
 * Timer task that calls refresh on the given main canvas each time the timer fires.
 */
package app;

import java.util.TimerTask;

final class EngineUpdateTask extends TimerTask {

	 private MainCanvas engine;

	    public EngineUpdateTask(MainCanvas engine) {
	        this.engine = engine;
	    }

	    public final void run() {
	        engine.refresh();	
	    }
}

/*
 * Timer task that asks the given splash canvas to repaint each time the timer fires.
 */
package app;

import java.util.TimerTask;

final class CanvasRepaintTask extends TimerTask {

    private SplashCanvas canvas;

    public CanvasRepaintTask(SplashCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        canvas.repaint();
    }
}
